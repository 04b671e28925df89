/*
 * Shows a sign-in form until a user is stored, then the signed-in app shell, all inside the app
 * theme. MainActivity holds the signed-in user and the dark-theme choice as Compose state and
 * writes changes back through SessionManager. SignInForm stores the token and user in the session
 * and then hands the user back, which swaps the form for NativePrinoRiaApp. The shell picks its
 * screen from two values: an open trip id, which overrides everything else, and otherwise the
 * current bottom-navigation destination.
 */
package com.prinoria.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.prinoria.android.data.PrinoRiaApi
import com.prinoria.android.data.SessionManager
import com.prinoria.android.data.model.LoginRequest
import com.prinoria.android.ui.components.BrandLogo
import com.prinoria.android.ui.theme.PrinoRiaTheme
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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

/**
 * The start: a sign-in form while no user is stored, then the app, inside the app theme.
 */
class MainActivity : ComponentActivity() {
    /**
     * Both the session and the API are set up before setContent, so the sign-in form can call
     * PrinoRiaApi.service on its first tap.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val session = SessionManager.getInstance(applicationContext)
        PrinoRiaApi.init(applicationContext)
        setContent {
            // A stored user counts only while isLoggedIn is true; otherwise this starts as null
            // and the form shows. remember keeps the value across recompositions, and a recreated
            // activity reads it from the session again.
            var user by remember { mutableStateOf(session.getCurrentUser()?.takeIf { session.isLoggedIn }) }
            // Read once from the session; later changes go through onToggleTheme, which updates
            // this state and stores it.
            var darkTheme by remember { mutableStateOf(session.isDarkTheme()) }
            PrinoRiaTheme(darkTheme = darkTheme) {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    // Copied to a local val so the null check smart-casts; the delegated var
                    // cannot be smart-cast.
                    val signedIn = user
                    if (signedIn == null) {
                        // Setting user recomposes this block and replaces the form with the app
                        // shell.
                        SignInForm(session, onSignedIn = { user = it })
                    } else {
                        // The toggle flips the state first, so setDarkTheme stores the new value.
                        // Logout clears the session before nulling user, so a restart also lands
                        // on the form.
                        NativePrinoRiaApp(
                            currentUser = signedIn,
                            darkTheme = darkTheme,
                            onToggleTheme = {
                                darkTheme = !darkTheme
                                session.setDarkTheme(darkTheme)
                            },
                            onLogout = {
                                session.clear()
                                user = null
                            },
                        )
                    }
                }
            }
        }
    }
}

/** Identifier (email or phone), password and the optional server address; stores token and user. */
@Composable
private fun SignInForm(session: SessionManager, onSignedIn: (User) -> Unit) {
    val scope = rememberCoroutineScope()
    var identifier by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Prefilled with the stored custom address, or an empty field when none is stored.
    var server by remember { mutableStateOf(session.getCustomBaseUrl().orEmpty()) }
    var message by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }

    // Blank fields are rejected before anything is stored or sent.
    fun signIn() {
        if (identifier.isBlank() || password.isBlank()) {
            message = "Enter your email or phone and your password."
            return
        }
        // Stored trimmed before the request starts, even when the field is blank.
        session.setCustomBaseUrl(server.trim())
        // The coroutine belongs to this composable's scope and is cancelled if the form leaves
        // composition.
        scope.launch {
            loading = true
            message = null
            try {
                // The identifier is trimmed, but the password is sent exactly as typed.
                val response = PrinoRiaApi.service.login(LoginRequest(identifier.trim(), password))
                val body = response.body()
                // Both a 2xx status and a parsed body are needed. For example, a 401 shows
                // "Sign-in refused (401)."
                if (response.isSuccessful && body != null) {
                    // The token and user are saved before the callback, so the session already
                    // holds both when the app shell appears.
                    session.setToken(body.accessToken)
                    session.setCurrentUser(body.user)
                    onSignedIn(body.user)
                } else {
                    message = "Sign-in refused (${response.code()})."
                }
            } catch (e: Exception) {
                // Any thrown exception, not only a network failure, shows this same message.
                message = "Cannot reach the server. Check the server address."
            } finally {
                // Runs on success, refusal and exception alike, so the button always comes back.
                loading = false
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BrandLogo(size = 64)
        Text("Welcome", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(identifier, { identifier = it }, Modifier.fillMaxWidth(), label = { Text("Email or phone") }, singleLine = true)
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        OutlinedTextField(server, { server = it }, Modifier.fillMaxWidth(), label = { Text("Server address (optional)") }, singleLine = true)
        // Shown only while set; each new attempt clears it at the start.
        message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(onClick = { signIn() }, enabled = !loading, modifier = Modifier.fillMaxWidth()) {
            if (loading) CircularProgressIndicator(Modifier.padding(2.dp)) else Text("Sign in")
        }
    }
}

/**
 * The signed-in shell: a header and bottom navigation around one content area, plus a help dialog.
 * Every navigation action clears the open trip first, so the chosen destination screen is what
 * shows.
 */
@Composable
fun NativePrinoRiaApp(
    currentUser: User,
    darkTheme: Boolean,
    onToggleTheme: () -> Unit,
    onLogout: () -> Unit,
) {
    var destination by remember { mutableStateOf(NavigationDestination.TRIPS) }
    // When this is non-null, the trip detail replaces whatever destination is selected.
    var selectedTripId by remember { mutableStateOf<String?>(null) }
    // Starts at 0 and changes only when FriendsScreen reports a count; the header shows it as the
    // invitation badge.
    var pendingInviteCount by remember { mutableIntStateOf(0) }
    // A counter, not a flag. Each create tap adds one, so DashboardScreen sees a new value even
    // when create is tapped twice in a row. Zero means no request is pending.
    var createTripRequestKey by remember { mutableIntStateOf(0) }
    var showHelp by remember { mutableStateOf(false) }
    // Dropped once the dashboard is left, so coming back to it does not replay the last request.
    LaunchedEffect(selectedTripId, destination) {
        // Create sets destination to TRIPS and clears the trip together. Tapping it from MAP
        // therefore moves the key from 0 to 1, the effect reruns on the destination change, the
        // condition is false, and the key stays 1 for the dashboard.
        if (selectedTripId != null || destination != NavigationDestination.TRIPS) createTripRequestKey = 0
    }

    // Enabled only while a trip is open; otherwise back is not intercepted here.
    BackHandler(enabled = selectedTripId != null) {
        selectedTripId = null
    }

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
            // A local copy allows the smart cast to a non-null String.
            val activeTripId = selectedTripId
            if (activeTripId != null) {
                // onBack does the same as the system back handler above: it clears the trip and
                // returns to the current destination.
                TripDetailScreen(
                    tripId = activeTripId,
                    currentUser = currentUser,
                    onBack = { selectedTripId = null },
                )
            } else {
                when (destination) {
                    // The dashboard passes a trip object and only its id is kept. The map and
                    // activity screens pass the id directly.
                    NavigationDestination.TRIPS -> DashboardScreen(
                        currentUser = currentUser,
                        onSelectTrip = { selectedTripId = it.id },
                        onOpenFriends = { destination = NavigationDestination.FRIENDS },
                        createTripRequestKey = createTripRequestKey,
                    )

                    NavigationDestination.MAP -> MemoryMapScreen(
                        currentUser = currentUser,
                        onSelectTrip = { selectedTripId = it },
                    )

                    NavigationDestination.ACTIVITY -> ActivityScreen(
                        onSelectTripId = { selectedTripId = it },
                    )

                    NavigationDestination.NOSTALGIA -> NostalgiaScreen()

                    // FriendsScreen is the only source for the header's invitation count.
                    NavigationDestination.FRIENDS -> FriendsScreen(
                        onPendingCountChange = { pendingInviteCount = it },
                    )

                    // Receives the same theme and logout callbacks as the header, so both paths
                    // update MainActivity's state and the session.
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

    // Drawn after the Scaffold, so the dialog sits above the whole shell. Tapping outside it or on
    // the button both close it.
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
