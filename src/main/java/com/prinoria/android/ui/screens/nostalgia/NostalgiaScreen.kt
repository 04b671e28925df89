package com.prinoria.android.ui.screens.nostalgia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.prinoria.android.data.PrinoRiaApi
import com.prinoria.android.data.model.CompanionRanking
import com.prinoria.android.data.model.NostalgiaResponse
import com.prinoria.android.data.model.PlaceRanking
import com.prinoria.android.ui.theme.Emerald700

@Composable
fun NostalgiaScreen() {
    var nostalgia by remember { mutableStateOf(NostalgiaResponse()) }
    var loading by remember { mutableStateOf(true) }

    // Loads once when the screen enters composition. Failures are ignored and leave the empty
    // response in place, which shows the empty state.
    LaunchedEffect(Unit) {
        try {
            val res = PrinoRiaApi.service.getNostalgia()
            if (res.isSuccessful && res.body() != null) nostalgia = res.body()!!
        } catch (e: Exception) {
        } finally {
            loading = false
        }
    }

    val companions = nostalgia.topCompanions
    val places = nostalgia.topPlaces

    when {
        loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        nostalgia.totalTrips == 0 && companions.isEmpty() && places.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("No memories yet", style = MaterialTheme.typography.titleMedium)
                Text("Trips you take will show up here.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        else -> LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                    Text("${nostalgia.totalTrips} trips", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = Emerald700)
                    Text("${nostalgia.uniquePlacesCount} places", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = Emerald700)
                }
            }

            item { Text("Top companions", style = MaterialTheme.typography.titleLarge) }
            items(
                count = companions.size,
                key = ItemKeyLambda({ (it as CompanionRanking).userId }, companions),
                contentType = ItemContentTypeLambda(DefaultContentType, companions)
            ) { index ->
                val companion = companions[index]
                Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("#${companion.rank} ${companion.name}", fontWeight = FontWeight.Bold)
                        Text(
                            if (companion.tripCount == 1) "1 shared trip" else "${companion.tripCount} shared trips",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        if (companion.sharedTrips.isNotEmpty()) {
                            Text(
                                companion.sharedTrips.joinToString(", ", transform = tripLabel),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }

            item { Text("Top places", style = MaterialTheme.typography.titleLarge) }
            items(
                count = places.size,
                key = ItemKeyLambda({ (it as PlaceRanking).destination }, places),
                contentType = ItemContentTypeLambda(DefaultContentType, places)
            ) { index ->
                val place = places[index]
                Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
                    RankingCardContent(place)
                }
            }
        }
    }
}
