/*
 * Renders the trip detail body from state holders the caller owns, reading them during composition
 * and writing some of them back from event handlers. Loading state and the trip decide between a
 * spinner and the list. Within the list, the summary header and tab row always come first, and
 * selectedTabIndex picks which tab content follows. Helper pieces get the same holders and are
 * invoked on the spot, so a write to any of those holders recomposes this content. Deleting an
 * expense is the only request this code sends itself: it runs in coroutineScope, trims the local
 * expense list on success and then calls onExpenseDeleted.
 */
package com.prinoria.android.ui.screens.trip

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.prinoria.android.data.model.DebtSettlementPlan
import com.prinoria.android.data.model.EventAnalyticsResponse
import com.prinoria.android.data.model.Expense
import com.prinoria.android.data.model.ItineraryItem
import com.prinoria.android.data.model.Trip
import com.prinoria.android.data.model.User
import com.prinoria.android.data.model.WhoPaysNextResponse
import com.prinoria.android.ui.theme.Emerald600
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Scaffold body of the trip detail screen: a progress indicator while the trip is loading,
 * then a lazy list with the summary header, the tab row and the content of the selected tab.
 */
internal class TripDetailScreenContent(
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val itineraryPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val isLoading: MutableState<Boolean>,
    private val trip: MutableState<Trip?>,
    private val debtsPlan: MutableState<DebtSettlementPlan?>,
    private val currentUser: User,
    private val showAddExpense: MutableState<Boolean>,
    private val settleDebtorId: MutableState<String?>,
    private val settleCreditorId: MutableState<String?>,
    private val settleAmount: MutableState<Double?>,
    private val showSettleUp: MutableState<Boolean>,
    private val selectedTabIndex: MutableState<Int>,
    private val tabs: List<String>,
    private val expenses: MutableState<List<Expense>>,
    private val itinerary: MutableState<List<ItineraryItem>>,
    private val selectedItineraryDay: MutableState<Int>,
    private val isScanningItinerary: MutableState<Boolean>,
    private val showAddActivity: MutableState<Boolean>,
    private val itineraryScanMessage: MutableState<String?>,
    private val whoPaysNext: MutableState<WhoPaysNextResponse?>,
    private val analytics: MutableState<EventAnalyticsResponse?>,
    private val onExpenseDeleted: () -> Unit,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The spinner shows only while no trip is held yet, so a later reload with isLoading true
        // keeps the existing list on screen. When loading has finished but trip is still null,
        // neither branch draws anything.
        if (isLoading.value && trip.value == null) {
            Box(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = Emerald600)
            }
        } else {
            // Read once into a local so the smart cast to non-null holds inside all the item
            // lambdas below.
            val currentTrip = trip.value
            if (currentTrip != null) {
                val plan = debtsPlan.value
                // This is the current user's own balance entry. It is null when there is no plan
                // yet or the plan has no entry for currentUser.id, and the header receives that
                // null as is.
                val myBalance = plan?.balances?.firstOrNull { balance ->
                    balance.userId == currentUser.id
                }
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(padding),
                    contentPadding = PaddingValues(bottom = 32.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // The header and tab row are ordinary list items placed before the tab
                    // content, so they scroll away with the list rather than staying pinned.
                    item {
                        TripSummaryHeader(
                            balance = myBalance,
                            trip = currentTrip,
                            debtsPlan = debtsPlan,
                            showAddExpense = showAddExpense,
                            settleDebtorId = settleDebtorId,
                            settleCreditorId = settleCreditorId,
                            settleAmount = settleAmount,
                            showSettleUp = showSettleUp
                        )()
                    }
                    item {
                        TripDetailTabsItem(
                            selectedTabIndex = selectedTabIndex,
                            tabs = tabs
                        )()
                    }
                    // Indexes map to tabs by position: 0 balances, 1 expenses, 2 itinerary, 3
                    // analytics. Any other index leaves only the header and tab row. The tie is to
                    // positions, not to the names in tabs.
                    when (selectedTabIndex.value) {
                        0 -> {
                            // A missing plan yields empty lists, so the balances tab still renders
                            // instead of being skipped.
                            val transactions = debtsPlan.value?.transactions ?: emptyList()
                            val balances = debtsPlan.value?.balances ?: emptyList()
                            item {
                                BalancesTab(
                                    transactions = transactions,
                                    debts = balances,
                                    settleDebtorId = settleDebtorId,
                                    settleCreditorId = settleCreditorId,
                                    settleAmount = settleAmount,
                                    showSettleUp = showSettleUp
                                )()
                            }
                        }

                        1 -> {
                            // An empty list shows a single empty-state item, which is handed
                            // showAddExpense.
                            if (expenses.value.isEmpty()) {
                                item {
                                    ExpensesEmptyState(
                                        showAddExpense = showAddExpense
                                    )()
                                }
                            } else {
                                // There is one row per expense, keyed by id, so Compose keeps each
                                // row's state with its expense when another one is removed. Ids
                                // must be unique, because duplicate keys make LazyColumn throw.
                                items(
                                    items = expenses.value,
                                    key = { it.id }
                                ) { expense ->
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Column(
                                            modifier = Modifier.weight(1f),
                                            verticalArrangement = Arrangement.spacedBy(2.dp)
                                        ) {
                                            val describe = expense.description
                                            // Expenses without a description show only the payer
                                            // line.
                                            if (describe != null) {
                                                Text(
                                                    text = describe,
                                                    style = MaterialTheme.typography.titleSmall,
                                                    fontWeight = FontWeight.SemiBold
                                                )
                                            }
                                            // The payer is the member whose id equals
                                            // expense.createdBy. When no entry in
                                            // currentTrip.members matches, the line reads Paid by
                                            // Unknown.
                                            val payerName =
                                                currentTrip.members.firstOrNull { member: User ->
                                                    member.id == expense.createdBy
                                                }
                                                    ?.name ?: "Unknown"
                                            Text(
                                                text = "Paid by " + payerName,
                                                style = MaterialTheme.typography.labelSmall,
                                                color = Color.Gray
                                            )
                                        }
                                        // The amount is shown with the trip's homeCurrency and two
                                        // decimals, so 12.5 appears as 12.50. String.format uses
                                        // the device's default locale, so the decimal separator
                                        // can be a comma.
                                        Text(
                                            text = "${currentTrip.homeCurrency} ${String.format("%.2f", expense.totalAmount)}",
                                            style = MaterialTheme.typography.titleSmall,
                                            fontWeight = FontWeight.Bold
                                        )
                                        IconButton(
                                            onClick = {
                                                coroutineScope.launch {
                                                    try {
                                                        val response = deleteExpenseRequest(expense.id)
                                                        if (response.isSuccessful) {
                                                            // This filters the list as it stands when the
                                                            // response arrives, not as it was when the button
                                                            // was tapped, so other changes made in between are
                                                            // kept and only this id is dropped.
                                                            expenses.value = expenses.value.filter { it.id != expense.id }
                                                            // Debts, insights and who pays next change with it.
                                                            onExpenseDeleted()
                                                        } else {
                                                            // A non-successful response leaves the list
                                                            // unchanged and only shows a short toast.
                                                            Toast.makeText(context, "Failed to delete expense", Toast.LENGTH_SHORT).show()
                                                        }
                                                    } catch (e: Exception) {
                                                        // Any exception thrown by the call ends the same
                                                        // way, with the list untouched and no retry.
                                                        Toast.makeText(context, "Failed to delete expense", Toast.LENGTH_SHORT).show()
                                                    }
                                                }
                                            }
                                        ) {
                                            Icon(
                                                imageVector = Icons.Default.Delete,
                                                contentDescription = null,
                                                tint = Color.Red
                                            )
                                        }
                                    }
                                }
                            }
                        }

                        2 -> {
                            val items = itinerary.value
                            // Days run from 1 to the highest dayNumber and never go below 1. For
                            // example, items on days 1 and 3 give days [1, 2, 3] with day 2 empty,
                            // and an empty itinerary still gives [1].
                            val maxDay =
                                maxOf(1, items.maxOfOrNull { it.dayNumber } ?: 1)
                            val availableDays = (1..maxDay).toList()
                            // Only the selected day's items are passed down. If
                            // selectedItineraryDay lies outside availableDays, dayItems is empty.
                            val dayItems =
                                items.filter { item ->
                                    item.dayNumber == selectedItineraryDay.value
                                }
                            item {
                                // availableDays and dayItems are recomputed from itinerary on
                                // every recomposition, so any write to that holder or to
                                // selectedItineraryDay refreshes what this tab receives.
                                ItineraryTab(
                                    availableDays = availableDays,
                                    dayItems = dayItems,
                                    selectedItineraryDay = selectedItineraryDay,
                                    itineraryPicker = itineraryPicker,
                                    isScanningItinerary = isScanningItinerary,
                                    showAddActivity = showAddActivity,
                                    itineraryScanMessage = itineraryScanMessage,
                                    coroutineScope = coroutineScope,
                                    context = context,
                                    itinerary = itinerary
                                )()
                            }
                        }

                        3 -> {
                            item {
                                // Both holders are passed through unchanged and may still hold
                                // null, so how missing data looks is decided inside AnalyticsTab.
                                AnalyticsTab(
                                    whoPaysNext = whoPaysNext,
                                    analytics = analytics
                                )()
                            }
                        }

                        else -> {}
                    }
                }
            }
        }
    }
}
