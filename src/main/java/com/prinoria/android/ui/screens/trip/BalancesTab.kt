/*
 * Renders the settlement section from two lists the caller has already computed: the suggested
 * payments and one summary per member. The caller owns four MutableState holders, and this block
 * changes them only by writing to them. Each Settle button writes the debtor id, creditor id and
 * amount into those holders before it sets showSettleUp, so whatever observes that flag finds the
 * prefill already in place. Every amount is printed as the currency code followed by two decimals.
 * Net balances are colored by sign, and a half-cent band around zero counts as even.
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.prinoria.android.data.model.DebtTransaction
import com.prinoria.android.data.model.UserBalanceSummary
import com.prinoria.android.ui.theme.Emerald600
import com.prinoria.android.ui.theme.Emerald700
import com.prinoria.android.ui.theme.Rose600
import kotlin.math.abs

/**
 * Lazy list block for the debts tab: the suggested payments, each with a Settle button that
 * prefills the settle-up dialog, then every member's paid / owed / net balance.
 */
internal class BalancesTab(
    private val transactions: List<DebtTransaction>,
    private val debts: List<UserBalanceSummary>,
    private val settleDebtorId: MutableState<String?>,
    private val settleCreditorId: MutableState<String?>,
    private val settleAmount: MutableState<Double?>,
    private val showSettleUp: MutableState<Boolean>,
) {
    /**
     * Declared as operator invoke, so callers draw an instance with `BalancesTab(...)()`. The two
     * lists are plain constructor values rather than state, so new data appears only when the
     * caller builds a new instance.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                text = "Suggested payments",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )
            // With no suggested payments, the block shows this message and no Settle buttons, but
            // the Balances list below is still drawn.
            if (transactions.isEmpty()) {
                Text(
                    text = "Everyone is settled up.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = Color.Gray
                )
            } else {
                // Draws one row per transaction, in list order, with no merging of repeated debtor
                // and creditor pairs.
                transactions.forEach { transaction ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The weight lets the text column take the leftover width, so the Settle
                        // button keeps its own size at the row's end.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = "${transaction.debtorName} pays ${transaction.creditorName}",
                                style = MaterialTheme.typography.bodyMedium
                            )
                            // String.format without a Locale uses the device's default locale, so
                            // the decimal separator can change, for example "INR 3.50" against
                            // "INR 3,50".
                            Text(
                                text = String.format("%s %.2f", transaction.currency, transaction.amount),
                                style = MaterialTheme.typography.titleSmall,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        // The three prefill values are written before the flag in the same click
                        // handler, so the settle dialog never opens with the ids or amount from a
                        // different row.
                        Button(
                            onClick = {
                                settleDebtorId.value = transaction.debtorId
                                settleCreditorId.value = transaction.creditorId
                                settleAmount.value = transaction.amount
                                showSettleUp.value = true
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = Emerald600),
                            shape = RoundedCornerShape(10.dp)
                        ) { Text("Settle") }
                    }
                }
            }

            Text(
                text = "Balances",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 8.dp)
            )
            // Every summary gets a row even when there are no suggested payments, and the rows
            // keep the order of debts.
            debts.forEach { summary ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = summary.name,
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.SemiBold
                        )
                        // The paid and owed totals are both printed in the summary's own currency,
                        // with no conversion.
                        Text(
                            text = "Paid " + String.format("%s %.2f", summary.currency, summary.totalPaid) +
                                " · Owed " + String.format("%s %.2f", summary.currency, summary.totalOwed),
                            style = MaterialTheme.typography.labelSmall,
                            color = Color.Gray
                        )
                    }
                    // A positive net is shown with a leading "+" in green, and a negative one with
                    // a leading "-" in red.
                    val net = summary.netBalance
                    // Amounts that round to 0.00 are shown as a plain zero.
                    val (netText, netColor) = when {
                        // For example, a net of -0.004 prints "INR 0.00" in gray, not "-INR 0.00".
                        // A net of exactly 0.005 fails the < test and falls through to a signed
                        // branch.
                        abs(net) < 0.005 -> String.format("%s %.2f", summary.currency, 0.0) to Color.Gray
                        // The sign goes before the currency code. A net of 12.5 prints "+INR
                        // 12.50", and the else branch formats -net, so -12.5 prints "-INR 12.50"
                        // rather than "INR -12.50".
                        net > 0 -> "+" + String.format("%s %.2f", summary.currency, net) to Emerald700
                        else -> "-" + String.format("%s %.2f", summary.currency, -net) to Rose600
                    }
                    Text(
                        text = netText,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold,
                        color = netColor
                    )
                }
            }
        }
    }
}
