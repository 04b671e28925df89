/*
 * Loads the signed-in user's trips and pending guest claims from the API when the screen first
 * appears, adds trips created offline, and shows the result through DashboardScreenContent inside
 * a Scaffold. All screen state lives in remembered mutable state that loadData, the two effects
 * and the dialog callbacks read and write. A create-trip dialog opens when createTripRequestKey
 * changes to a positive value.
 */
package com.prinoria.android.ui.screens.dashboard

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.prinoria.android.data.PrinoRiaApi
import com.prinoria.android.data.OfflineRepository
import com.prinoria.android.data.model.PendingClaimItem
import com.prinoria.android.data.model.Trip
import com.prinoria.android.data.model.User
import kotlinx.coroutines.launch

@Composable
fun DashboardScreen(
    currentUser: User,
    onSelectTrip: (Trip) -> Unit,
    onOpenFriends: () -> Unit,
    createTripRequestKey: Int = 0,
    modifier: Modifier = Modifier
) {
    // Coroutines launched from loadData are tied to this composition and are cancelled when the
    // screen leaves it.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var trips by remember { mutableStateOf<List<Trip>>(emptyList()) }
    var pendingClaims by remember { mutableStateOf<List<PendingClaimItem>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var isRefreshing by remember { mutableStateOf(false) }
    var showCreateDialog by remember { mutableStateOf(false) }

    // The two requests run one after the other, so if getTrips throws, the claims request is
    // skipped and pendingClaims keeps its earlier value. In the merge, distinctBy keeps the first
    // match, so an offline trip wins over a server trip with the same id.
    fun loadData() {
        scope.launch {
            try {
                val tripsRes = PrinoRiaApi.service.getTrips()
                // An unsuccessful response or a null body leaves trips unchanged rather than
                // clearing it.
                if (tripsRes.isSuccessful && tripsRes.body() != null) trips = tripsRes.body()!!
                val claimsRes = PrinoRiaApi.service.getPendingGuestClaims()
                if (claimsRes.isSuccessful && claimsRes.body() != null) pendingClaims = claimsRes.body()!!
            } catch (e: Exception) {
                // Request failures are ignored; the locally known trips are shown instead.
            } finally {
                // Merge in trips created offline, dropping duplicates by id.
                trips = (OfflineRepository.pendingTrips(context, currentUser) + trips)
                    .distinctBy { it.id }
                // Runs in finally, so the loading state ends after success, an error response, or
                // an exception.
                isLoading = false
                isRefreshing = false
            }
        }
    }

    // The Unit key makes this run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        loadData()
    }

    // The effect restarts only when the key changes. The default 0 opens nothing, while a change
    // from 1 to 2 reopens the dialog even after it was dismissed.
    LaunchedEffect(createTripRequestKey) {
        if (createTripRequestKey > 0) showCreateDialog = true
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        containerColor = MaterialTheme.colorScheme.background
    ) { innerPadding ->
        DashboardScreenContent(
            currentUser = currentUser,
            onOpenFriends = onOpenFriends,
            onSelectTrip = onSelectTrip,
            isLoading = isLoading,
            trips = trips,
            pendingClaims = pendingClaims,
            showCreateDialog = showCreateDialog,
            innerPadding = innerPadding
        )
    }

    if (showCreateDialog) {
        // The new trip is put in front of the list without a duplicate check.
        CreateTripDialog(
            currentUser = currentUser,
            onDismiss = { showCreateDialog = false },
            onTripCreated = { newTrip ->
                showCreateDialog = false
                trips = listOf(newTrip) + trips
                // Trips created offline (local "offline-" id) stay on the dashboard instead of opening.
                if (!newTrip.id.startsWith("offline-")) onSelectTrip(newTrip)
            }
        )
    }
}
