/*
 * Builds the top of the trip screen from a Trip and the current user's balance summary, then adds
 * two action buttons. Optional content is left out when absent: a blank location, a null budget, a
 * null or blank description, or a null balance each drop their line. Add expense only raises
 * showAddExpense. Settle up prefills the debtor, creditor and amount from the first suggestion in
 * debtsPlan, then raises showSettleUp, the same prefill-then-open order used by BalancesTab's
 * Settle buttons.
 */
package com.prinoria.android.ui.screens.trip

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.prinoria.android.data.model.DebtSettlementPlan
import com.prinoria.android.data.model.Trip
import com.prinoria.android.data.model.UserBalanceSummary
import com.prinoria.android.ui.theme.Emerald50
import com.prinoria.android.ui.theme.Emerald500
import com.prinoria.android.ui.theme.Emerald700
import com.prinoria.android.ui.theme.Rose600
import kotlin.math.abs

/**
 * Lazy list block: the trip summary card (dates, location, budget, description and the current
 * user's net balance), followed by the Add expense / Settle up buttons.
 */
internal class TripSummaryHeader(
    private val balance: UserBalanceSummary?,
    private val trip: Trip,
    private val debtsPlan: MutableState<DebtSettlementPlan?>,
    private val showAddExpense: MutableState<Boolean>,
    private val settleDebtorId: MutableState<String?>,
    private val settleCreditorId: MutableState<String?>,
    private val settleAmount: MutableState<Double?>,
    private val showSettleUp: MutableState<Boolean>,
) {
    /**
     * debtsPlan is read only inside the Settle up click handler, never during composition. The
     * click therefore sees the plan as it stands at that moment, and changes to the plan do not
     * redraw this block.
     */
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.fillMaxWidth()) {
            // The two padding calls stack: 16dp on both sides, then 12dp on top, all outside the
            // card.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .padding(top = 12.dp),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = Emerald50)
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Both dates are printed exactly as stored in Trip, joined by an en dash, with
                    // no parsing or reformatting.
                    Text(
                        text = "${trip.startDate} – ${trip.endDate}",
                        style = MaterialTheme.typography.bodyMedium,
                        color = Color.Gray
                    )
                    // locationName is non-null here, so only blank text is skipped.
                    if (trip.locationName.isNotBlank()) {
                        Text(
                            text = trip.locationName,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                    // Copied into a local val so the null check smart casts it. The budget is
                    // formatted in the trip's homeCurrency.
                    val budget = trip.totalBudget
                    if (budget != null) {
                        Text(
                            text = "Budget: " + String.format("%s %.2f", trip.homeCurrency, budget),
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    val description = trip.description
                    if (!description.isNullOrBlank()) {
                        Text(
                            text = description,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // A null balance, for example when the current user has no summary, leaves out
                    // the status line entirely.
                    if (balance != null) {
                        val net = balance.netBalance
                        // Amounts that round to 0.00 count as settled.
                        val (label, color) = when {
                            // For example, a net of -0.003 reads "You are settled up" in green,
                            // while -0.02 reads "You owe INR 0.02" in red.
                            abs(net) < 0.005 -> "You are settled up" to Emerald700
                            // A positive net means other members owe the current user.
                            net > 0 -> "You are owed " + String.format("%s %.2f", balance.currency, net) to Emerald700
                            else -> "You owe " + String.format("%s %.2f", balance.currency, -net) to Rose600
                        }
                        Text(
                            text = label,
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.Bold,
                            color = color
                        )
                    }
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Sets the flag only. This block never sets it back to false.
                Button(
                    onClick = { showAddExpense.value = true },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Emerald500
                    ),
                    shape = RoundedCornerShape(12.dp)
                ) { Text("Add expense") }
                // A null plan is treated the same as a plan with no transactions.
                OutlinedButton(
                    onClick = {
                        val debtSuggestions = debtsPlan.value?.transactions ?: emptyList()
                        if (debtSuggestions.isNotEmpty()) {
                            // Only the first suggestion is used for the prefill. With no
                            // suggestions the dialog still opens with the ids and amount
                            // left from an earlier prefill, or null if there was none.
                            val suggestion = debtSuggestions.first()
                            // These three writes come before showSettleUp is set below, so the
                            // dialog opens with the prefill already in place.
                            settleDebtorId.value = suggestion.debtorId
                            settleCreditorId.value = suggestion.creditorId
                            settleAmount.value = suggestion.amount
                        }
                        showSettleUp.value = true
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp)
                ) { Text("Settle up") }
            }
        }
    }
}
