/*
 * Shows one trip's detail screen. Every piece of screen state lives in a remembered MutableState,
 * and these are handed to TripDetailScreenContent and the dialogs. loadTripData fills them in a
 * coroutine on the screen's scope: it fetches the trip, expenses, debts, itinerary, analytics and
 * who-pays-next one after another, then merges in expenses still queued in OfflineRepository. Each
 * dialog either patches the state locally, reloads everything through loadTripData, or both.
 * toggleActivity and deleteTrip send changes for ids without the "offline-" prefix through
 * OfflineRepository, and handle "offline-" ids only on the device.
 */
package com.prinoria.android.ui.screens.trip

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.prinoria.android.data.PrinoRiaApi
import com.prinoria.android.data.OfflineRepository
import com.prinoria.android.data.model.DebtSettlementPlan
import com.prinoria.android.data.model.EventAnalyticsResponse
import com.prinoria.android.data.model.Expense
import com.prinoria.android.data.model.ItineraryItem
import com.prinoria.android.data.model.Trip
import com.prinoria.android.data.model.User
import com.prinoria.android.data.model.WhoPaysNextResponse
import com.prinoria.android.ui.theme.Rose600
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TripDetailScreen(
    tripId: String,
    currentUser: User,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Work launched on this scope is cancelled when the screen leaves composition, so a load,
    // toggle or delete still running at that point stops there.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // These holders survive recomposition but start over when the composable is first entered, so
    // the screen always begins empty and relies on loadTripData to fill them.
    val trip = remember { mutableStateOf<Trip?>(null) }
    val expenses = remember { mutableStateOf<List<Expense>>(emptyList()) }
    val debtsPlan = remember { mutableStateOf<DebtSettlementPlan?>(null) }
    val itinerary = remember { mutableStateOf<List<ItineraryItem>>(emptyList()) }
    val analytics = remember { mutableStateOf<EventAnalyticsResponse?>(null) }
    val whoPaysNext = remember { mutableStateOf<WhoPaysNextResponse?>(null) }

    val selectedTabIndex = remember { mutableStateOf(0) }
    // Days start at 1, and this value is passed as the day to AddActivityDialog, so a new activity
    // goes to whichever day is selected here.
    val selectedItineraryDay = remember { mutableStateOf(1) }

    // Starts true and is cleared only in loadTripData's finally block, which runs on success and
    // on failure alike.
    val isLoading = remember { mutableStateOf(true) }
    val isRefreshing = remember { mutableStateOf(false) }

    val showAddExpense = remember { mutableStateOf(false) }
    val showSettleUp = remember { mutableStateOf(false) }
    // These three prefill SettleUpDialog and are passed as its initial payer, payee and amount;
    // they stay null unless the content sets them before opening the dialog.
    val settleDebtorId = remember { mutableStateOf<String?>(null) }
    val settleCreditorId = remember { mutableStateOf<String?>(null) }
    val settleAmount = remember { mutableStateOf<Double?>(null) }

    val showAddParticipant = remember { mutableStateOf(false) }
    val showAddActivity = remember { mutableStateOf(false) }
    val showDeleteConfirm = remember { mutableStateOf(false) }

    // Written by scanItinerary while a picked file is processed, and read by the content to show
    // progress and the result message.
    val itineraryScanMessage = remember { mutableStateOf<String?>(null) }
    val isScanningItinerary = remember { mutableStateOf(false) }

    // GetContent hands back a null uri when the user cancels the picker, so a scan is launched
    // only when a file was actually chosen.
    val itineraryPicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            scope.launch {
                scanItinerary(
                    context = context,
                    uri = uri,
                    tripId = tripId,
                    isScanningItinerary = isScanningItinerary,
                    itineraryScanMessage = itineraryScanMessage,
                    itinerary = itinerary
                )
            }
        }
    }

    // Tab order matters: selectedTabIndex 0 opens "Debts & Balances" and 3 opens "Analytics".
    val tabs = listOf("Debts & Balances", "Expenses", "Itinerary", "Analytics")

    // Keyed on tripId, so the load runs on entry and again if the id changes; the effect itself
    // returns at once because loadTripData launches its work on scope.
    LaunchedEffect(tripId) { loadTripData(scope, tripId, context, currentUser, trip, expenses, debtsPlan, itinerary, analytics, whoPaysNext, isLoading, isRefreshing) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(trip.value?.name ?: "Trip") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    IconButton(
                        onClick = {
                            isRefreshing.value = true
                            loadTripData(scope, tripId, context, currentUser, trip, expenses, debtsPlan, itinerary, analytics, whoPaysNext, isLoading, isRefreshing)
                        },
                        enabled = !isRefreshing.value
                    ) {
                        Icon(Icons.Default.Refresh, contentDescription = "Refresh")
                    }
                    if (trip.value?.createdById == currentUser.id) {
                        IconButton(onClick = { showAddParticipant.value = true }) {
                            Icon(Icons.Default.Add, contentDescription = "Add participant")
                        }
                    }
                    IconButton(onClick = { showDeleteConfirm.value = true }) {
                        Icon(Icons.Default.Delete, contentDescription = "Delete trip")
                    }
                }
            )
        }
    ) { padding ->
        TripDetailScreenContent(
            coroutineScope = scope,
            context = context,
            itineraryPicker = itineraryPicker,
            isLoading = isLoading,
            trip = trip,
            debtsPlan = debtsPlan,
            currentUser = currentUser,
            showAddExpense = showAddExpense,
            settleDebtorId = settleDebtorId,
            settleCreditorId = settleCreditorId,
            settleAmount = settleAmount,
            showSettleUp = showSettleUp,
            selectedTabIndex = selectedTabIndex,
            tabs = tabs,
            expenses = expenses,
            itinerary = itinerary,
            selectedItineraryDay = selectedItineraryDay,
            isScanningItinerary = isScanningItinerary,
            showAddActivity = showAddActivity,
            itineraryScanMessage = itineraryScanMessage,
            whoPaysNext = whoPaysNext,
            analytics = analytics,
            onExpenseDeleted = { loadTripData(scope, tripId, context, currentUser, trip, expenses, debtsPlan, itinerary, analytics, whoPaysNext, isLoading, isRefreshing) },
        )(padding)
    }

    // The !! below relies on trip.value having just been checked for null in this same condition.
    if (showAddExpense.value && trip.value != null) {
        AddExpenseDialog(
            trip = trip.value!!,
            currentUser = currentUser,
            onDismiss = { showAddExpense.value = false },
            onExpenseCreated = { newExp ->
                showAddExpense.value = false
                expenses.value = listOf(newExp) + expenses.value
                loadTripData(scope, tripId, context, currentUser, trip, expenses, debtsPlan, itinerary, analytics, whoPaysNext, isLoading, isRefreshing)
            }
        )
    }

    if (showSettleUp.value && trip.value != null) {
        SettleUpDialog(
            trip = trip.value!!,
            currentUser = currentUser,
            initialPayerId = settleDebtorId.value,
            initialPayeeId = settleCreditorId.value,
            initialAmount = settleAmount.value,
            onDismiss = { showSettleUp.value = false },
            onSettled = { _ ->
                showSettleUp.value = false
                loadTripData(scope, tripId, context, currentUser, trip, expenses, debtsPlan, itinerary, analytics, whoPaysNext, isLoading, isRefreshing)
            }
        )
    }

    if (showAddParticipant.value && trip.value != null) {
        AddParticipantDialog(
            tripId = trip.value!!.id,
            onDismiss = { showAddParticipant.value = false },
            onUpdated = { updated ->
                showAddParticipant.value = false
                trip.value = updated
                loadTripData(scope, tripId, context, currentUser, trip, expenses, debtsPlan, itinerary, analytics, whoPaysNext, isLoading, isRefreshing)
            }
        )
    }

    if (showAddActivity.value && trip.value != null) {
        AddActivityDialog(
            tripId = trip.value!!.id,
            day = selectedItineraryDay.value,
            onDismiss = { showAddActivity.value = false },
            onAdded = { newActivity ->
                showAddActivity.value = false
                itinerary.value = itinerary.value + newActivity
            }
        )
    }

    if (showDeleteConfirm.value) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm.value = false },
            title = { Text("Delete trip") },
            text = { Text("This will remove the trip and its expenses for everyone.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDeleteConfirm.value = false
                        deleteTrip(scope, tripId, context, onBack)
                    },
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = Rose600
                    )
                ) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm.value = false }) { Text("Cancel") }
            }
        )
    }
}

/**
 * Returns at once; the fetches run one after another in the launched coroutine. A failed response
 * or a null body leaves that piece of state as it was, and an exception skips every later fetch
 * while keeping the earlier results.
 */
private fun loadTripData(
    scope: CoroutineScope,
    tripId: String,
    context: Context,
    currentUser: User,
    trip: MutableState<Trip?>,
    expenses: MutableState<List<Expense>>,
    debtsPlan: MutableState<DebtSettlementPlan?>,
    itinerary: MutableState<List<ItineraryItem>>,
    analytics: MutableState<EventAnalyticsResponse?>,
    whoPaysNext: MutableState<WhoPaysNextResponse?>,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>
) {
    scope.launch {
        try {
            val tripRes = PrinoRiaApi.service.getTrip(tripId)
            if (tripRes.isSuccessful) tripRes.body()?.let { trip.value = it }

            val expRes = PrinoRiaApi.service.getExpensesForTrip(tripId)
            if (expRes.isSuccessful) expRes.body()?.let { expenses.value = it }

            val debtRes = PrinoRiaApi.service.getTripDebts(tripId)
            if (debtRes.isSuccessful) debtRes.body()?.let { debtsPlan.value = it }

            val itinRes = PrinoRiaApi.service.getItineraryForTrip(tripId)
            if (itinRes.isSuccessful) itinRes.body()?.let { dto ->
                itinerary.value = dto.days.flatMap { it.items }
            }

            val anaRes = PrinoRiaApi.service.getTripAnalytics(tripId)
            if (anaRes.isSuccessful) anaRes.body()?.let { analytics.value = it }

            val whoRes = PrinoRiaApi.service.getWhoPaysNext(tripId)
            if (whoRes.isSuccessful) whoRes.body()?.let { whoPaysNext.value = it }
        } catch (_: Exception) {
        } finally {
            // Put expenses still waiting in the offline queue in front, keeping the first copy of each id.
            val pending = OfflineRepository.pendingExpenses(context, tripId, currentUser) + expenses.value
            // Example: pending [A with id 1] plus loaded [A' with id 1, B with id 2] gives [A, B],
            // so the queued copy wins over the server copy.
            expenses.value = pending.distinctBy { it.id }
            // Runs even when every request failed, so the screen leaves its loading state and
            // shows whatever state it already holds.
            isLoading.value = false
            isRefreshing.value = false
        }
    }
}

internal fun toggleActivity(
    scope: CoroutineScope,
    context: Context,
    itinerary: MutableState<List<ItineraryItem>>,
    activityId: String
) {
    scope.launch {
        try {
            // An id that is no longer in the list ends the coroutine quietly, with no change.
            val item = itinerary.value.find { it.id == activityId } ?: return@launch
            // Ids with the "offline-" prefix are treated as existing only on this device.
            val updated = if (activityId.startsWith("offline-")) {
                // Offline-only items are toggled locally.
                item.copy(isCompleted = !item.isCompleted)
            } else {
                OfflineRepository.toggleItinerary(context, item)
            }
            // Replaces only the item with a matching id and keeps its position; every other item
            // is left untouched.
            itinerary.value = itinerary.value.map { if (it.id == updated.id) updated else it }
        } catch (_: Exception) {}
    }
}

private fun deleteTrip(
    scope: CoroutineScope,
    tripId: String,
    context: Context,
    onBack: () -> Unit
) {
    scope.launch {
        try {
            // Offline-only trips are not deleted remotely.
            if (!tripId.startsWith("offline-")) {
                // The remote deleteTrip call is passed as a lambda, with "events/$tripId" as the
                // path argument.
                OfflineRepository.delete(context, "events/$tripId") {
                    PrinoRiaApi.service.deleteTrip(tripId)
                }
            }
            // Reached only when the delete did not throw; on an exception the catch below skips
            // onBack and the screen stays open.
            onBack()
        } catch (_: Exception) {}
    }
}
