/*
 * Draws a column from two `MutableState` holders owned by the caller. Because `invoke` reads
 * `.value` during composition, assigning new data to those holders redraws the block. The "who
 * pays next" card appears only when that state is non-null. The spending section appears only when
 * analytics exist and contain something to show; otherwise a single "No spending yet" line takes
 * its place. Amounts use `String.format` with the device's default locale and two decimals, so the
 * decimal separator follows the device settings.
 */
package com.prinoria.android.ui.screens.trip

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.prinoria.android.data.model.EventAnalyticsResponse
import com.prinoria.android.data.model.WhoPaysNextResponse
import com.prinoria.android.ui.theme.Emerald50
import com.prinoria.android.ui.theme.Emerald600
import com.prinoria.android.ui.theme.Emerald700
import com.prinoria.android.ui.theme.Rose600

/**
 * Lazy list block for the analytics tab: who pays next, total spent against the budget, spending
 * by category and by day, and the burn-rate warning.
 */
internal class AnalyticsTab(
    private val whoPaysNext: MutableState<WhoPaysNextResponse?>,
    private val analytics: MutableState<EventAnalyticsResponse?>,
) {
    /**
     * As an operator, `invoke` lets a held instance be drawn by calling it like a function, e.g.
     * `tab()`.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Read once into a local value so that the null check and the uses below see the same
            // snapshot.
            val next = whoPaysNext.value
            if (next != null) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = Emerald50)
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text(
                            text = "Who pays next",
                            style = MaterialTheme.typography.labelMedium,
                            color = Emerald700
                        )
                        Text(
                            text = next.recommendedUserName,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = next.reason,
                            style = MaterialTheme.typography.bodySmall,
                            color = Color.Gray
                        )
                    }
                }
            }

            val data = analytics.value
            // For example, `totalSpent` 0.0 with no categories and no daily entries gives "No
            // spending yet". A single category entry is enough to show the section, even with a
            // total of 0.
            val hasSpending = data != null &&
                (data.totalSpent > 0.0 || data.categories.isNotEmpty() || data.dailySpending.isNotEmpty())
            // Testing `data == null` here lets Kotlin treat `data` as non-null in the else branch.
            if (data == null || !hasSpending) {
                Text(
                    text = "No spending yet",
                    style = MaterialTheme.typography.bodyMedium,
                    color = Color.Gray
                )
            } else {
                val currency = data.currency
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        text = "Total spent",
                        style = MaterialTheme.typography.labelMedium,
                        color = Color.Gray
                    )
                    // Currency, then the amount with two decimals, e.g. "EUR" and 1234.5 give "EUR
                    // 1234.50".
                    Text(
                        text = String.format("%s %.2f", currency, data.totalSpent),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold
                    )
                    val budget = data.totalBudget
                    // The budget text and progress bar appear only when the analytics carry a
                    // budget.
                    if (budget != null) {
                        // The percentage is rounded to a whole number, e.g. 87.6 shows as "88%".
                        Text(
                            text = "of " + String.format("%s %.2f", currency, budget) +
                                " budget (" + String.format("%.0f", data.budgetUsedPercentage) + "%)",
                            style = MaterialTheme.typography.bodySmall,
                            color = Color.Gray
                        )
                        // The percentage is turned into a fraction and clamped, e.g. 130.0 gives
                        // 1.3, which becomes 1.0 for a full bar.
                        val fraction = (data.budgetUsedPercentage / 100.0).toFloat().coerceIn(0f, 1f)
                        // The bar turns `Rose600` only above 100%; exactly 100.0 stays
                        // `Emerald600`, while the text still shows the real, unclamped percentage.
                        LinearProgressIndicator(
                            progress = { fraction },
                            modifier = Modifier.fillMaxWidth(),
                            color = if (data.budgetUsedPercentage > 100.0) Rose600 else Emerald600
                        )
                    }
                }

                val burnRate = data.burnRate
                val warning = burnRate?.burnRateWarning
                // The warning needs both the fast-burn flag and non-blank text. A null `burnRate`
                // makes the flag test false and hides the warning.
                if (burnRate?.isBurningFast == true && !warning.isNullOrBlank()) {
                    Text(
                        text = warning,
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.SemiBold,
                        color = Rose600
                    )
                }

                if (data.categories.isNotEmpty()) {
                    Text(
                        text = "Spending by category",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold
                    )
                    // Category rows are shown in list order and each uses the category's own
                    // currency field.
                    data.categories.forEach { category ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Text(
                                text = category.category,
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier.weight(1f)
                            )
                            // Same amount format as the total, e.g. "EUR 45.00", followed by its
                            // rounded share such as "(30%)".
                            Text(
                                text = String.format("%s %.2f", category.currency, category.amount),
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.SemiBold
                            )
                            Text(
                                text = "(" + String.format("%.0f", category.percentage) + "%)",
                                style = MaterialTheme.typography.labelSmall,
                                color = Color.Gray
                            )
                        }
                    }
                }

                if (data.dailySpending.isNotEmpty()) {
                    Text(
                        text = "Daily spending",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold
                    )
                    // Daily rows keep the list's order and show the date string exactly as
                    // received.
                    data.dailySpending.forEach { day ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = day.date,
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier.weight(1f)
                            )
                            // Daily amounts use the analytics-level currency, not a per-day one.
                            Text(
                                text = String.format("%s %.2f", currency, day.amount),
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                }
            }
        }
    }
}
