/*
 * Draws the itinerary for one chosen day and turns taps into writes on state holders that the
 * caller owns. dayItems is drawn as given: this code does not filter it by selectedItineraryDay,
 * so the caller must pass a list that already matches the chosen day. The Scan button starts the
 * PDF picker and is disabled while isScanningItinerary is true. The progress spinner and
 * itineraryScanMessage are displayed here but set elsewhere. A tap on a row and a change to its
 * checkbox both go to toggleActivity with the same scope, context and itinerary state.
 */
package com.prinoria.android.ui.screens.trip

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.prinoria.android.data.model.ItineraryItem
import com.prinoria.android.ui.theme.Emerald500
import com.prinoria.android.ui.theme.Emerald600
import kotlinx.coroutines.CoroutineScope

/**
 * Lazy list block for the itinerary tab: day chips, the add / scan actions and the selected day's
 * activities. Tapping an activity (or its checkbox) toggles its completed state.
 */
internal class ItineraryTab(
    private val availableDays: List<Int>,
    private val dayItems: List<ItineraryItem>,
    private val selectedItineraryDay: MutableState<Int>,
    private val itineraryPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val isScanningItinerary: MutableState<Boolean>,
    private val showAddActivity: MutableState<Boolean>,
    private val itineraryScanMessage: MutableState<String?>,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val itinerary: MutableState<List<ItineraryItem>>,
) {
    /**
     * Reads selectedItineraryDay, isScanningItinerary and itineraryScanMessage during composition,
     * so changes to any of them redraw this block. The two lists change only when a new instance
     * is built.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The horizontal scroll keeps long day lists from squeezing the chips.
            // rememberScrollState keeps the scroll offset across recompositions.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // A chip shows as selected when its day equals the stored value. Tapping the
                // selected chip writes the same day again, so nothing can be deselected. With an
                // empty availableDays, no chips are drawn.
                availableDays.forEach { day ->
                    FilterChip(
                        selected = selectedItineraryDay.value == day,
                        onClick = { selectedItineraryDay.value = day },
                        label = { Text("Day $day") }
                    )
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Both buttons carry weight 1f, so they split the row's width evenly.
                Button(
                    onClick = { showAddActivity.value = true },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = Emerald500),
                    shape = RoundedCornerShape(12.dp)
                ) { Text("Add activity") }
                // The launcher takes a MIME type string as input, and its Uri? result goes to the
                // callback the caller registered. Disabling the button during a scan blocks a
                // second launch, but nothing in this block sets the scanning flag.
                OutlinedButton(
                    onClick = { itineraryPicker.launch("application/pdf") },
                    modifier = Modifier.weight(1f),
                    enabled = !isScanningItinerary.value,
                    shape = RoundedCornerShape(12.dp)
                ) { Text("Scan itinerary PDF") }
            }

            // The spinner is centered inside the Column and shown only while the scanning flag is
            // true.
            if (isScanningItinerary.value) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .size(24.dp)
                        .align(Alignment.CenterHorizontally),
                    color = Emerald600,
                    strokeWidth = 2.dp
                )
            }

            // The value is copied into a local val because a MutableState property cannot be smart
            // cast. After the null check it can be used as a String.
            val message = itineraryScanMessage.value
            if (message != null) {
                Text(
                    text = message,
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.Gray
                )
            }

            // An empty dayItems shows this message instead of rows. The add and scan actions above
            // stay available.
            if (dayItems.isEmpty()) {
                Text(
                    text = "No activities planned for this day.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = Color.Gray
                )
            } else {
                // clickable comes before padding, so the tap area includes the 4dp vertical
                // padding around each row.
                dayItems.forEach { item ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { toggleActivity(coroutineScope, context, itinerary, item.id) }
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            // A null or blank time adds no line, so the title moves to the top of
                            // the row.
                            val time = item.activityTime
                            if (!time.isNullOrBlank()) {
                                Text(
                                    text = time,
                                    style = MaterialTheme.typography.labelSmall,
                                    color = Emerald600
                                )
                            }
                            // Completed items are struck through. The strike-through updates only
                            // when a new dayItems list arrives.
                            Text(
                                text = item.title,
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.SemiBold,
                                textDecoration = if (item.isCompleted) TextDecoration.LineThrough else null
                            )
                            val location = item.location
                            if (!location.isNullOrBlank()) {
                                Text(
                                    text = location,
                                    style = MaterialTheme.typography.labelSmall,
                                    color = Color.Gray
                                )
                            }
                        }
                        // The new checked value passed to onCheckedChange is ignored. The checkbox
                        // makes the same toggleActivity call as a row tap, so both paths stay in
                        // step.
                        Checkbox(
                            checked = item.isCompleted,
                            onCheckedChange = { toggleActivity(coroutineScope, context, itinerary, item.id) },
                            colors = CheckboxDefaults.colors(checkedColor = Emerald600)
                        )
                    }
                }
            }
        }
    }
}
