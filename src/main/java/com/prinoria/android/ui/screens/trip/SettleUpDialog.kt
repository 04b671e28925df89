/*
 * Shows a dialog that records a repayment from one trip participant to another. Payer, payee,
 * amount text, loading flag and error message live in remembered Compose state, so user choices
 * survive recomposition. The radio lists write the payer and payee ids, and the text field writes
 * the amount. Confirming runs submit(), which validates that state and then calls
 * OfflineRepository.settle in a coroutine. The created Settlement is passed to onSettled, and a
 * failure is shown as an error inside the dialog.
 */
package com.prinoria.android.ui.screens.trip

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.prinoria.android.data.OfflineRepository
import com.prinoria.android.data.model.Settlement
import com.prinoria.android.data.model.SettlementCreate
import com.prinoria.android.data.model.Trip
import com.prinoria.android.data.model.User
import com.prinoria.android.ui.theme.Emerald600
import kotlinx.coroutines.launch

@Composable
fun SettleUpDialog(
    trip: Trip,
    currentUser: User,
    initialPayerId: String? = null,
    initialPayeeId: String? = null,
    initialAmount: Double? = null,
    onDismiss: () -> Unit,
    onSettled: (Settlement) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Participants without a userId are dropped, so every id offered as payer or payee is
    // non-null.
    val participants = trip.participants.filter { it.userId != null }
    // The payer defaults to the current user. remember has no keys, so later changes to
    // initialPayerId do not reset the selection.
    val payerId = remember { mutableStateOf(initialPayerId ?: currentUser.id) }
    // The payee defaults to the first participant who is not the payer. For example, with
    // participants A and B and payer A, the payee is B. With only one participant the payee is "".
    val payeeId = remember { mutableStateOf(initialPayeeId ?: participants.firstOrNull { it.userId != payerId.value }?.userId ?: "") }
    // The amount is kept as text and parsed only on submit. For example, initialAmount 12.5
    // becomes "12.5".
    val amount = remember { mutableStateOf(initialAmount?.toString() ?: "") }
    
    val isLoading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Checks run in order, and the first failure sets error and returns before any request starts.
    fun submit() {
        val amt = amount.value.toDoubleOrNull()
        // Text that does not parse ("abc"), zero and negative values ("-5") are all rejected here.
        if (amt == null || amt <= 0) {
            error.value = "Please enter a valid repayment amount"
            return
        }
        // The payee is "" when no other participant can receive the payment.
        if (payeeId.value.isEmpty()) {
            error.value = "Please choose who receives the repayment"
            return
        }
        // The payee list hides the current payer, but picking the current payee as payer leaves
        // payeeId unchanged. This check catches that case.
        if (payerId.value == payeeId.value) {
            error.value = "Payer and receiver cannot be the same person"
            return
        }
        // The coroutine runs in the composition's scope, so it is cancelled if the dialog leaves
        // composition.
        scope.launch {
            // Setting the loading flag disables both buttons, which blocks a second submit while
            // the request runs.
            isLoading.value = true
            error.value = null
            try {
                // The currency is always the trip's home currency, which matches the amount
                // field's label.
                val req = SettlementCreate(
                    eventId = trip.id,
                    payerId = payerId.value,
                    payeeId = payeeId.value,
                    amount = amt,
                    currency = trip.homeCurrency
                )
                val created = OfflineRepository.settle(context, req)
                // onSettled is called only on success. The dialog does not close itself, so the
                // caller decides whether to dismiss it.
                onSettled(created)
            } catch (e: Exception) {
                // Any Exception is caught and shown in the dialog, so the user can correct the
                // input and try again.
                error.value = "Error: ${e.localizedMessage}"
            } finally {
                // Resetting the flag here re-enables the buttons after both success and failure.
                isLoading.value = false
            }
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text("Settle Up", fontWeight = FontWeight.Bold)
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // The message stays visible until the next submit that passes validation clears
                // it.
                error.value?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }

                Text("Who is paying?", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold))
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // Clicking the row and clicking the radio button both set the same payer
                    // state.
                    participants.forEach { p ->
                        val pId = p.userId ?: return@forEach
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable { payerId.value = pId },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(
                                selected = payerId.value == pId,
                                onClick = { payerId.value = pId },
                                colors = RadioButtonDefaults.colors(selectedColor = Emerald600)
                            )
                            // The current user's entry is labelled "You (name)" so it stands out.
                            Text(if (pId == currentUser.id) "You (${p.displayName})" else p.displayName, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }

                Text("Who receives repayment?", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold))
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // This list is rebuilt from the current payer on each recomposition, so the
                    // payer is never offered as receiver.
                    participants.filter { it.userId != payerId.value }.forEach { p ->
                        val pId = p.userId ?: return@forEach
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable { payeeId.value = pId },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(
                                selected = payeeId.value == pId,
                                onClick = { payeeId.value = pId },
                                colors = RadioButtonDefaults.colors(selectedColor = Emerald600)
                            )
                            Text(if (pId == currentUser.id) "You (${p.displayName})" else p.displayName, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }

                // The field accepts any text, and all checks on it happen in submit().
                OutlinedTextField(
                    value = amount.value,
                    onValueChange = { amount.value = it },
                    label = { Text("Repayment Amount (${trip.homeCurrency})") },
                    placeholder = { Text("0.00") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )
            }
        },
        confirmButton = {
            Button(
                onClick = { submit() },
                enabled = !isLoading.value,
                colors = ButtonDefaults.buttonColors(containerColor = Emerald600),
                shape = RoundedCornerShape(10.dp)
            ) {
                // While a request runs, a spinner replaces the button label.
                if (isLoading.value) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Text("Record Payment", color = Color.White)
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isLoading.value) {
                // Cancel shares the disabled state, so the buttons cannot dismiss the dialog
                // mid-request.
                Text("Cancel")
            }
        }
    )
}
