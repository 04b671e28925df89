package com.prinoria.android.ui.screens.dashboard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.prinoria.android.data.model.PendingClaimItem
import com.prinoria.android.data.model.Trip
import com.prinoria.android.data.model.User
import com.prinoria.android.ui.theme.Emerald50
import com.prinoria.android.ui.theme.Emerald700

// Dashboard body: greeting, pending guest claims, and the trip list. The create dialog itself is
// shown by DashboardScreen, so showCreateDialog is not used here.
@Composable
fun DashboardScreenContent(
    currentUser: User,
    onOpenFriends: () -> Unit,
    onSelectTrip: (Trip) -> Unit,
    isLoading: Boolean,
    trips: List<Trip>,
    pendingClaims: List<PendingClaimItem>,
    showCreateDialog: Boolean,
    innerPadding: PaddingValues
) {
    val layoutDirection = LocalLayoutDirection.current
    // The Scaffold's insets plus 16.dp on every side.
    val contentPadding = PaddingValues(
        start = innerPadding.calculateStartPadding(layoutDirection) + 16.dp,
        top = innerPadding.calculateTopPadding() + 16.dp,
        end = innerPadding.calculateEndPadding(layoutDirection) + 16.dp,
        bottom = innerPadding.calculateBottomPadding() + 16.dp
    )

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Column {
                Text(
                    "Hi, ${currentUser.name}",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    "Your trips",
                    style = MaterialTheme.typography.headlineSmall,
                    color = MaterialTheme.colorScheme.onBackground
                )
            }
        }

        if (pendingClaims.isNotEmpty()) {
            item {
                val n = pendingClaims.size
                Card(
                    modifier = Modifier.fillMaxWidth().clickable { onOpenFriends() },
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = Emerald50)
                ) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(
                            if (n == 1) "1 guest history waiting to be claimed"
                            else "$n guest histories waiting to be claimed",
                            fontWeight = FontWeight.Bold,
                            color = Emerald700
                        )
                        Text(
                            "Open Friends to claim them",
                            style = MaterialTheme.typography.bodySmall,
                            color = Emerald700
                        )
                    }
                }
            }
        }

        if (isLoading) {
            item {
                Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
        } else if (trips.isEmpty()) {
            item {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("No trips yet", style = MaterialTheme.typography.titleMedium)
                    Text("Tap + to create your first trip.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }

        // Keys must be unique; DashboardScreen drops duplicate ids before passing the list.
        items(trips, key = { it.id }) { trip ->
            Card(
                modifier = Modifier.fillMaxWidth().clickable { onSelectTrip(trip) },
                shape = RoundedCornerShape(16.dp)
            ) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(trip.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    if (trip.locationName.isNotBlank()) {
                        Text(trip.locationName, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    }
                    Text(
                        "${trip.startDate.take(10)} – ${trip.endDate.take(10)}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    val people = trip.participants.size
                    Text(
                        if (people == 1) "1 person" else "$people people",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}
