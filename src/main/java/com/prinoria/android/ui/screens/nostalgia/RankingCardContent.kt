/*
 * Lays out one ranked place as a single row inside a caller's Column: a 36.dp circular rank badge,
 * a text column that takes the remaining width, and a rounded chip. The chip's content comes from
 * RankingDetailsContent(place). As an extension on ColumnScope, it can only be called from a
 * Column's content. Every value shown comes from the given PlaceRanking, and the function keeps no
 * remembered state.
 */
package com.prinoria.android.ui.screens.nostalgia

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.prinoria.android.data.model.PlaceRanking
import com.prinoria.android.ui.theme.Emerald50
import com.prinoria.android.ui.theme.Emerald600

// Card body for one ranked place: rank badge, destination with its trips, and details chip.
@Composable
internal fun ColumnScope.RankingCardContent(
    place: PlaceRanking,
) {
    // The 16.dp padding surrounds the whole row, and spacedBy(14.dp) puts that gap between the
    // badge, the text column and the chip, all centred vertically.
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Rank 1 gets the Emerald600 fill and every other rank gets surfaceVariant, so only the
        // top place stands out.
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(
                    if (place.rank == 1) Emerald600
                    else MaterialTheme.colorScheme.surfaceVariant,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The text color follows the same rank == 1 test as the badge background, giving white
            // on Emerald600; change both conditions together.
            Text(
                text = "#${place.rank}",
                style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold),
                color = if (place.rank == 1) Color.White
                else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // weight(1f) gives this column whatever width is left after the fixed badge and the chip
        // are measured, so long text wraps here instead of pushing the chip out.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // No maxLines is set, so a long destination wraps onto further lines.
            Text(
                text = place.destination,
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                color = MaterialTheme.colorScheme.onSurface,
            )
            // With an empty trips list the Text is skipped, so the destination does not get a
            // blank line under it.
            if (place.trips.isNotEmpty())
                // Each trip goes through tripLabel and the results are joined with ", ". For
                // example, three trips labelled A, B and C show as "A, B, C".
                Text(
                    text = place.trips.joinToString(", ", transform = tripLabel),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
        }
        // The 20.dp corners give the Emerald50 fill a pill shape, and RankingDetailsContent(place)
        // is evaluated during this composition to supply the chip's body.
        Surface(
            shape = RoundedCornerShape(20.dp),
            color = Emerald50,
            content = RankingDetailsContent(place),
        )
    }
}
