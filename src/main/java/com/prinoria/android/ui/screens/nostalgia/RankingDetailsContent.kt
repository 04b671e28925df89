package com.prinoria.android.ui.screens.nostalgia

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.prinoria.android.data.model.PlaceRanking
import com.prinoria.android.data.model.SharedTripSummary
import com.prinoria.android.ui.theme.Emerald700

// Chip body for a ranked place: how many times it was visited.
internal fun RankingDetailsContent(place: PlaceRanking): @Composable () -> Unit = {
    Text(
        text = if (place.visitCount == 1) "1 visit" else "${place.visitCount} visits",
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold),
        color = Emerald700,
    )
}

// A trip's name, followed by its year when the start date is long enough to hold one.
internal val tripLabel: (SharedTripSummary) -> CharSequence = { trip ->
    val start = trip.startDate
    if (start != null && start.length >= 4) "${trip.name} (${start.take(4)})" else trip.name
}
