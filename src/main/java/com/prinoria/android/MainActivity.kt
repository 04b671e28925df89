package com.prinoria.android

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.prinoria.android.data.model.User
import com.prinoria.android.ui.components.AppHeader
import com.prinoria.android.ui.components.PrinoRiaBottomNav
import com.prinoria.android.ui.components.NavigationDestination
import com.prinoria.android.ui.screens.activity.ActivityScreen
import com.prinoria.android.ui.screens.dashboard.DashboardScreen
import com.prinoria.android.ui.screens.friends.FriendsScreen
import com.prinoria.android.ui.screens.map.MemoryMapScreen
import com.prinoria.android.ui.screens.nostalgia.NostalgiaScreen
import com.prinoria.android.ui.screens.profile.ProfileScreen
import com.prinoria.android.ui.screens.trip.TripDetailScreen

@Composable
fun NativePrinoRiaApp(
    currentUser: User,
    darkTheme: Boolean,
    onToggleTheme: () -> Unit,
    onLogout: () -> Unit,
) {
    // This uses remember rather than rememberSaveable, so the tab, open trip and counters reset
    // when the activity is recreated.
    var destination by remember { mutableStateOf(NavigationDestination.TRIPS) }
    var selectedTripId by remember { mutableStateOf<String?>(null) }
    // Only FriendsScreen updates this count, so the header shows 0 until that screen reports. It
    // keeps the last reported value after leaving the screen.
    var pendingInviteCount by remember { mutableIntStateOf(0) }
    // A counter, not a flag. Each create tap adds one, so DashboardScreen sees a new value even
    // when create is tapped twice in a row. Zero means no request has been made yet.
    var createTripRequestKey by remember { mutableIntStateOf(0) }
    var showHelp by remember { mutableStateOf(false) }

    // This only intercepts back while a trip is open. Otherwise back gets the default handling.
    BackHandler(enabled = selectedTripId != null) {
        selectedTripId = null
    }

    // Every header and bottom-bar action clears selectedTripId first, or the trip detail would
    // keep hiding the chosen tab.
    Scaffold(
        topBar = {
            AppHeader(
                user = currentUser,
                darkTheme = darkTheme,
                onHelp = { showHelp = true },
                onToggleTheme = onToggleTheme,
                onFriends = {
                    selectedTripId = null
                    destination = NavigationDestination.FRIENDS
                },
                onActivity = {
                    selectedTripId = null
                    destination = NavigationDestination.ACTIVITY
                },
                onAccount = {
                    selectedTripId = null
                    destination = NavigationDestination.ACCOUNT
                },
                onPrinoRia = {
                    selectedTripId = null
                    destination = NavigationDestination.TRIPS
                },
                invitationCount = pendingInviteCount,
            )
        },
        bottomBar = {
            PrinoRiaBottomNav(
                current = destination,
                onSelect = {
                    selectedTripId = null
                    destination = it
                },
                onCreate = {
                    selectedTripId = null
                    destination = NavigationDestination.TRIPS
                    createTripRequestKey += 1
                },
                currentUser = currentUser,
            )
        },
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .consumeWindowInsets(padding),
        ) {
            // Copied to a local val because a delegated state property can't be smart-cast to
            // non-null.
            val activeTripId = selectedTripId
            // An open trip covers whichever tab is current. The tab stays in destination, so
            // clearing the trip returns to that same tab.
            if (activeTripId != null) {
                TripDetailScreen(
                    tripId = activeTripId,
                    currentUser = currentUser,
                    onBack = { selectedTripId = null },
                )
            } else {
                when (destination) {
                    NavigationDestination.TRIPS -> DashboardScreen(
                        currentUser = currentUser,
                        onOpenTrip = { selectedTripId = it.id },
                        onOpenFriends = { destination = NavigationDestination.FRIENDS },
                        createRequestKey = createTripRequestKey,
                    )

                    NavigationDestination.MAP -> MemoryMapScreen(
                        currentUser = currentUser,
                        onOpenTrip = { selectedTripId = it },
                    )

                    NavigationDestination.ACTIVITY -> ActivityScreen(
                        onOpenTrip = { selectedTripId = it },
                    )

                    NavigationDestination.NOSTALGIA -> NostalgiaScreen()

                    NavigationDestination.FRIENDS -> FriendsScreen(
                        onInviteCountChanged = { pendingInviteCount = it },
                    )

                    NavigationDestination.ACCOUNT -> ProfileScreen(
                        user = currentUser,
                        darkTheme = darkTheme,
                        onToggleTheme = onToggleTheme,
                        onLogout = onLogout,
                    )
                }
            }
        }
    }

    // The dialog is outside the Scaffold, so it draws over the header and bottom bar.
    if (showHelp) {
        AlertDialog(
            onDismissRequest = { showHelp = false },
            confirmButton = {
                TextButton(onClick = { showHelp = false }) {
                    Text("Đã hiểu")
                }
            },
            title = { Text("Trợ giúp") },
            text = {
                Text(
                    "On Way giúp bạn tạo chuyến đi, chia nhóm xe, ghi vị trí và nhận cập nhật khi bạn bè rời chuyến. " +
                        "Phiên bản thi đấu hiện chạy trên Android native với dữ liệu live qua API."
                )
            },
        )
    }
}
