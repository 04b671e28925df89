/*
 * Collects a name and one contact field and sends a `ParticipantAddRequest` with
 * `PrinoRiaApi.service.addParticipant` for the given trip, in a coroutine tied to the dialog. The
 * inputs, the sending flag and the error are remembered `MutableState` values. `submit()`
 * validates the input and decides whether the contact goes in the email or the phone slot. It then
 * sets the sending flag, which disables both buttons until the call finishes. An error status or
 * an exception becomes a line above the fields, and the input stays for another try.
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.prinoria.android.data.PrinoRiaApi
import com.prinoria.android.data.model.ParticipantAddRequest
import com.prinoria.android.data.model.Trip
import com.prinoria.android.ui.theme.Emerald600
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Dialog that adds a participant to the trip by name and/or phone or email. The contact is sent
 * as an email when it contains '@', otherwise as a phone number. The updated trip is handed to
 * onUpdated; closing the dialog is left to the caller.
 */
@Composable
fun AddParticipantDialog(
    tripId: String,
    onDismiss: () -> Unit,
    onUpdated: (Trip) -> Unit
) {
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf("") }
    val contact = remember { mutableStateOf("") }
    val isSending = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    fun submit() {
        val trimmedName = name.value.trim()
        val trimmedContact = contact.value.trim()
        // Only one of name or contact is needed after trimming; a name alone or a contact alone is
        // accepted.
        if (trimmedName.isEmpty() && trimmedContact.isEmpty()) {
            error.value = "Enter a name, phone or email"
            return
        }
        val contactValue = trimmedContact.ifEmpty { null }
        // Worked cases: "a@b" gives email "a@b" and phone null; "12345" gives phone "12345"; an
        // empty contact is null, so `isEmail` is false and both slots are null.
        val isEmail = contactValue?.contains('@') == true
        // An empty name is sent as null, so a request may carry only an email or only a phone.
        val request = ParticipantAddRequest(
            name = trimmedName.ifEmpty { null },
            email = if (isEmail) contactValue else null,
            phone = if (isEmail) null else contactValue
        )
        scope.launch {
            isSending.value = true
            error.value = null
            try {
                val response = PrinoRiaApi.service.addParticipant(tripId, request)
                val body = response.body()
                // A successful status with no body counts as a failure and shows the status code.
                if (response.isSuccessful && body != null) {
                    onUpdated(body)
                } else {
                    // e.g. "Could not add participant (404)".
                    error.value = "Could not add participant (${response.code()})"
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation stops the coroutine instead of showing an error. It
                // must come before the `Exception` catch, which would otherwise take it.
                throw e
            } catch (e: Exception) {
                error.value = "Error: ${e.localizedMessage}"
            } finally {
                // In `finally`, so both buttons are enabled again on every outcome.
                isSending.value = false
            }
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add participant", fontWeight = FontWeight.Bold) },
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
                    value = name.value,
                    onValueChange = { name.value = it },
                    label = { Text("Name") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )
                OutlinedTextField(
                    value = contact.value,
                    onValueChange = { contact.value = it },
                    label = { Text("Phone or email") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )
            }
        },
        confirmButton = {
            Button(
                onClick = { submit() },
                enabled = !isSending.value,
                colors = ButtonDefaults.buttonColors(containerColor = Emerald600),
                shape = RoundedCornerShape(10.dp)
            ) {
                // The spinner replaces the "Add" label while the request is in flight.
                if (isSending.value) {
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
            TextButton(onClick = onDismiss, enabled = !isSending.value) {
                Text("Cancel")
            }
        }
    )
}
