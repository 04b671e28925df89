/*
 * Collects an activity's title, time, location and description for one day and saves them with
 * `OfflineRepository.createItinerary` in a coroutine tied to the dialog. The form fields, the
 * saving flag and the error text are each a remembered `MutableState`, read and written through
 * `.value`. `submit()` checks the title, builds an `ItineraryCreate`, then sets the saving flag,
 * which disables both buttons and swaps the confirm label for a spinner. A failure shows an error
 * line above the fields and keeps the input for another try.
 */
package com.prinoria.android.ui.screens.trip

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.prinoria.android.data.OfflineRepository
import com.prinoria.android.data.model.ItineraryCreate
import com.prinoria.android.data.model.ItineraryItem
import com.prinoria.android.ui.theme.Emerald600
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Dialog that adds an itinerary activity to one day of the trip through OfflineRepository, so it
 * is queued when offline. The created (or queued) item is handed to onAdded; closing the dialog is
 * left to the caller.
 */
@Composable
fun AddActivityDialog(
    tripId: String,
    day: Int,
    onDismiss: () -> Unit,
    onAdded: (ItineraryItem) -> Unit
) {
    val context = LocalContext.current
    // Cancelled when the dialog leaves composition, which also cancels a save still in progress.
    val scope = rememberCoroutineScope()
    val title = remember { mutableStateOf("") }
    val time = remember { mutableStateOf("") }
    val location = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    val isSaving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    fun submit() {
        // Only the title is required. Trimming means a title of only spaces is rejected here
        // before any request is made.
        val trimmedTitle = title.value.trim()
        if (trimmedTitle.isEmpty()) {
            error.value = "Please enter a title"
            return
        }
        // Each optional field is trimmed and sent as null when empty. The time is sent as typed
        // after trimming, e.g. " 9:30 " becomes "9:30"; the HH:MM label does not check it.
        val request = ItineraryCreate(
            eventId = tripId,
            dayNumber = day,
            title = trimmedTitle,
            description = description.value.trim().ifEmpty { null },
            activityTime = time.value.trim().ifEmpty { null },
            location = location.value.trim().ifEmpty { null }
        )
        scope.launch {
            isSaving.value = true
            // Clears an earlier error so it does not stay visible while this attempt runs.
            error.value = null
            try {
                // This suspends until the repository returns, and `onAdded` runs only after that.
                // An exception skips `onAdded` and goes to the catches below.
                val created = OfflineRepository.createItinerary(context, request)
                onAdded(created)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error.value = "Error: ${e.localizedMessage}"
            } finally {
                // In `finally`, so the buttons are enabled again after both success and failure.
                isSaving.value = false
            }
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add activity · Day $day", fontWeight = FontWeight.Bold) },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                error.value?.let {
                    Text(
                        text = it,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                OutlinedTextField(
                    value = title.value,
                    onValueChange = { title.value = it },
                    label = { Text("Title") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )
                OutlinedTextField(
                    value = time.value,
                    onValueChange = { time.value = it },
                    label = { Text("Time (HH:MM)") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )
                OutlinedTextField(
                    value = location.value,
                    onValueChange = { location.value = it },
                    label = { Text("Location") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )
                // Unlike the other fields, the description is not single-line, so it can wrap and
                // grow.
                OutlinedTextField(
                    value = description.value,
                    onValueChange = { description.value = it },
                    label = { Text("Description") },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp)
                )
            }
        },
        confirmButton = {
            Button(
                onClick = { submit() },
                enabled = !isSaving.value,
                colors = ButtonDefaults.buttonColors(containerColor = Emerald600),
                shape = RoundedCornerShape(10.dp)
            ) {
                // The spinner replaces the "Add" label while saving, rather than sitting beside
                // it.
                if (isSaving.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                } else {
                    Text("Add", color = Color.White)
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isSaving.value) {
                Text("Cancel")
            }
        }
    )
}
