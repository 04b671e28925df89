/*
 * Shows a friends screen with two tabs: a list of friends with a phone-or-email search that can
 * send a friend request, and a list of pending guest-booking claims that can each be claimed. All
 * state lives in remembered Compose state inside the one composable, and every network call runs
 * in a coroutine from the composition's scope and writes its result back into that state, which
 * triggers recomposition. A LaunchedEffect starts the first load, and a successful friend request
 * or claim starts another full load. The number of pending claims is passed to the caller through
 * onPendingCountChange whenever a claims list arrives or a claim removes one.
 */
package com.prinoria.android.ui.screens.friends

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinoria.android.data.PrinoRiaApi
import com.prinoria.android.data.model.Friend
import com.prinoria.android.data.model.FriendRequestCreate
import com.prinoria.android.data.model.FriendSearchResponse
import com.prinoria.android.data.model.PendingClaimItem
import com.prinoria.android.ui.theme.PrinoRiaBlue
import com.prinoria.android.ui.theme.PrinoRiaBorder
import com.prinoria.android.ui.theme.PrinoRiaCard
import com.prinoria.android.ui.theme.PrinoRiaDim
import com.prinoria.android.ui.theme.PrinoRiaInput
import com.prinoria.android.ui.theme.PrinoRiaOrange
import com.prinoria.android.ui.theme.PrinoRiaTeal
import com.prinoria.android.ui.theme.PrinoRiaTealFaint
import com.prinoria.android.ui.theme.PrinoRiaText
import com.prinoria.android.ui.theme.StatusConfirmed
import kotlinx.coroutines.launch

// ══════════════════════════════════════════════
// friendships
// ══════════════════════════════════════════════

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FriendsScreen(
    onPendingCountChange: (Int) -> Unit = {},
    modifier   : Modifier = Modifier
) {
    // Coroutines launched here are cancelled when FriendsScreen leaves the composition, so a
    // response arriving after that is never written to state.
    val scope = rememberCoroutineScope()
    // Replaced as a whole, and only when the friends call returns a successful non-null body; it
    // is never appended to.
    var friends      by remember { mutableStateOf<List<Friend>>(emptyList()) }
    var claims       by remember { mutableStateOf<List<PendingClaimItem>>(emptyList()) }
    // Only the values 0 and 1 are ever assigned, by the two Tab clicks, and the same value drives
    // TabRow's selectedTabIndex.
    var tab          by remember { mutableStateOf(0) } // 0=friends, 1=guest claims
    // Starts true so the friends tab shows a spinner until the first load ends; loadData only
    // clears it and never sets it back, so later refreshes keep the current lists visible.
    var loading      by remember { mutableStateOf(true) }
    var searchQuery  by remember { mutableStateOf("") }
    // Null hides the result row; a successful search replaces it, and only a sent request clears
    // it.
    var searchResult by remember { mutableStateOf<FriendSearchResponse?>(null) }
    var searching    by remember { mutableStateOf(false) }
    // Shown under the search field for both search and send outcomes; its colour is picked by its
    // text at render time.
    var searchMsg    by remember { mutableStateOf<String?>(null) }
    // Only chooses which text an empty list shows; a non-empty list hides any failure.
    var loadFailed   by remember { mutableStateOf(false) }
    // Shown only on the claims tab and cleared at the start of every claim attempt.
    var claimMsg     by remember { mutableStateOf<String?>(null) }

    // Fetches friends first, then guest claims, in one coroutine. An exception from the friends
    // call skips the claims call, but a non-successful friends response does not. Any failure
    // keeps the lists already on screen and sets loadFailed, which an empty list shows instead of
    // its empty message. Loading is cleared in finally either way.
    fun loadData() {
        // Each call launches its own coroutine, so two quick refreshes run side by side and
        // whichever finishes last writes the lists.
        scope.launch {
            loadFailed = false
            try {
                val fRes = PrinoRiaApi.service.getFriends()
                if (fRes.isSuccessful && fRes.body() != null) friends = fRes.body()!!
                val cRes = PrinoRiaApi.service.getPendingGuestClaims()
                if (cRes.isSuccessful && cRes.body() != null) {
                    claims = cRes.body()!!
                    // The count is reported only when a claims body arrives, so after a failed
                    // claims call the caller keeps the count it was last given.
                    onPendingCountChange(claims.size)
                }
                // For example, friends returning 200 and claims returning 500 updates friends,
                // keeps the old claims and still sets loadFailed.
                if (!fRes.isSuccessful || !cRes.isSuccessful) loadFailed = true
            } catch (_: Exception) { loadFailed = true } finally { loading = false }
        }
    }

    // Reads searchQuery at call time, so the query sent is whatever the field holds when the
    // button is tapped.
    fun searchUser() {
        // A blank or whitespace-only query returns before launching, leaving the message and
        // result as they were.
        if (searchQuery.isBlank()) return
        scope.launch {
            searching = true; searchMsg = null
            try {
                // Only the trimmed copy is sent; the text in the field keeps its spaces.
                val r = PrinoRiaApi.service.searchFriend(searchQuery.trim())
                if (r.isSuccessful && r.body() != null) {
                    // A response with found false is still stored, but the result row needs found
                    // and a non-null userId, so only the message below appears.
                    searchResult = r.body()
                    if (!searchResult!!.found)
                        searchMsg = "No registered user found with that phone or email."
                } else searchMsg = "Search failed."
            } catch (e: Exception) { searchMsg = "Error: ${e.localizedMessage}" }
            finally { searching = false }
        }
    }

    // Called only from the Add button of a found result, with that result's userId.
    fun sendRequest(userId: String) {
        scope.launch {
            try {
                val r = PrinoRiaApi.service.sendFriendRequest(FriendRequestCreate(userId))
                if (r.isSuccessful) {
                    // This text contains "sent", which the message line below uses to show it in
                    // the confirmed colour; the field and result are cleared together.
                    searchMsg = "Friend request sent!"; searchResult = null; searchQuery = ""
                    // Reloads both friends and claims so the lists and the pending count reflect
                    // the server after the request.
                    loadData()
                }
            } catch (_: Exception) { searchMsg = "Error sending request" }
        }
    }

    // Claims the guest bookings from one inviter and then refreshes; the id comes from the claim
    // row's button.
    fun claimHistory(inviterId: String) {
        scope.launch {
            claimMsg = null
            try {
                val r = PrinoRiaApi.service.claimGuestHistory(inviterId)
                if (r.isSuccessful) {
                    // Drops the claimed row locally so it and the badge update at once; with three
                    // claims and one matching, two remain and 2 is reported before the reload
                    // reports the server's count.
                    claims = claims.filter { it.inviterId != inviterId }
                    onPendingCountChange(claims.size)
                    // The reload replaces the locally filtered list with the server's list once it
                    // succeeds.
                    loadData()
                } else claimMsg = "Claim failed (${r.code()})."
            } catch (e: Exception) { claimMsg = "Error: ${e.localizedMessage}" }
        }
    }

    // Keyed on Unit, so it runs once each time the screen enters the composition and not on
    // recomposition.
    LaunchedEffect(Unit) { 
        loadData() 
    }

    // The top bar holds only the refresh action; the content below receives the scaffold padding.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                actions = {
                    IconButton(onClick = { loadData() }) {
                        // Tapping this runs loadData without setting loading, so the spinner does
                        // not return and the lists stay until new data lands.
                        Icon(Icons.Outlined.Refresh, contentDescription = "Refresh")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
            )
        }
    ) { padding ->
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier = modifier.padding(padding).fillMaxSize()
        ) {
            // Tab selector
            item {
                // Switching tabs only changes tab; no data is reloaded.
                TabRow(
                    selectedTabIndex = tab,
                    containerColor = Color.Transparent,
                    contentColor = PrinoRiaTeal,
                    divider = { HorizontalDivider(color = PrinoRiaBorder) }
                ) {
                    // The count comes from the current friends list, so it reads 0 until the first
                    // successful load.
                    Tab(tab == 0, { tab = 0 }, text = { Text("Drivers (${friends.size})") })
                    // The badge is drawn only when at least one claim is pending and shows the
                    // local count, which drops as soon as a claim succeeds.
                    Tab(tab == 1, { tab = 1 }, text = {
                        BadgedBox(badge = {
                            if (claims.isNotEmpty()) Badge { Text("${claims.size}") }
                        }) { Text("Guest Claims") }
                    })
                }
            }

            // Only the selected tab's items are emitted into the LazyColumn, so the other tab's
            // rows are not composed.
            if (tab == 0) {
                // Search bar
                item {
                    // The search card is always shown on the friends tab, above the loading, empty
                    // or list rows.
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = PrinoRiaCard,
                        border = BorderStroke(1.dp, PrinoRiaBorder)
                    ) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            Text("Find a friend", color = PrinoRiaDim, fontSize = 12.sp)
                            Spacer(Modifier.height(6.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Editing the text does not start a search; only the search button
                                // does.
                                TextField(
                                    value = searchQuery, onValueChange = { searchQuery = it },
                                    placeholder = { Text("Phone or email", color = PrinoRiaDim) },
                                    leadingIcon = {
                                        Icon(Icons.Outlined.Search, contentDescription = null,
                                             tint = PrinoRiaDim, modifier = Modifier.size(18.dp))
                                    },
                                    singleLine = true, modifier = Modifier.weight(1f),
                                    colors = TextFieldDefaults.colors(
                                        focusedContainerColor   = PrinoRiaInput,
                                        unfocusedContainerColor = PrinoRiaInput,
                                        focusedIndicatorColor   = PrinoRiaTeal,
                                        unfocusedIndicatorColor = PrinoRiaBorder,
                                        focusedTextColor        = PrinoRiaText,
                                        unfocusedTextColor      = PrinoRiaText,
                                    )
                                )
                                Spacer(Modifier.width(8.dp))
                                // The button calls searchUser, which does nothing for a blank
                                // query.
                                IconButton(
                                    onClick = { searchUser() },
                                    modifier = Modifier.background(PrinoRiaTealFaint, RoundedCornerShape(8.dp))
                                ) { Icon(Icons.Outlined.Search, contentDescription = null, tint = PrinoRiaTeal) }
                            }

                            // Search result
                            searchResult?.let { result ->
                                if (result.found && result.userId != null) {
                                    Spacer(Modifier.height(10.dp))
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Surface(shape = CircleShape, color = PrinoRiaBlue, modifier = Modifier.size(36.dp)) {
                                            Box(contentAlignment = Alignment.Center) {
                                                // A null name shows "?". An empty one gives an
                                                // empty initial, because take(1) of "" is "".
                                                Text(result.name?.take(1)?.uppercase() ?: "?",
                                                    color = Color.White, fontWeight = FontWeight.Bold)
                                            }
                                        }
                                        Spacer(Modifier.width(8.dp))
                                        Column(Modifier.weight(1f)) {
                                            // A missing name becomes an empty string.
                                            Text(result.name ?: "",
                                                color = PrinoRiaText, fontWeight = FontWeight.Bold)
                                        }
                                        // The elvis return hands sendRequest a non-null String
                                        // inside the lambda without relying on the outer null
                                        // check.
                                        Button(
                                            onClick = {
                                                val userId = result.userId ?: return@Button
                                                sendRequest(userId)
                                            },
                                            colors = ButtonDefaults.buttonColors(containerColor = PrinoRiaTeal),
                                            shape  = RoundedCornerShape(10.dp)
                                        ) { Text("Add", fontWeight = FontWeight.Bold) }
                                    }
                                }
                            }
                            searchMsg?.let {
                                Spacer(Modifier.height(4.dp))
                                // Any message containing "sent" gets the confirmed colour; every
                                // other message, such as a failure, is dim.
                                Text(it, color = if (it.contains("sent")) StatusConfirmed else PrinoRiaDim, fontSize = 12.sp)
                            }
                        }
                    }
                }

                // True only until the first load finishes, since nothing sets it back.
                if (loading) {
                    item { Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = PrinoRiaTeal) } }
                } else if (friends.isEmpty()) {
                    // Shown only when the list is empty; loadFailed picks the failure text over
                    // the no-friends text.
                    item { Text(if (loadFailed) LOAD_FAILED else "You haven't added any friends yet.", color = PrinoRiaDim, modifier = Modifier.padding(16.dp)) }
                } else items(friends) { friend ->
                    Surface(shape = RoundedCornerShape(12.dp), color = PrinoRiaCard, border = BorderStroke(1.dp, PrinoRiaBorder)) {
                        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Surface(shape = CircleShape, color = PrinoRiaBlue, modifier = Modifier.size(36.dp)) {
                                Box(contentAlignment = Alignment.Center) {
                                    // An empty name gives an empty initial, because take(1) of an
                                    // empty string is empty.
                                    Text(friend.name.take(1).uppercase(), color = Color.White, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                                }
                            }
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text(friend.name,
                                    color = PrinoRiaText, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                                // The friend's user id is shown under the name.
                                Text(friend.friendUserId, color = PrinoRiaDim, fontSize = 11.sp)
                            }
                        }
                    }
                }
            } else {
                // Guest claims tab
                claimMsg?.let { item { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) } }
                // While loading with no claims yet, neither branch draws anything, because items
                // over an empty list emits no rows.
                if (claims.isEmpty() && !loading) {
                    item {
                        Text(
                            if (loadFailed) LOAD_FAILED else
                            "No pending guest claims. When someone invites you as a rider, your past guest bookings will appear here ready to claim.",
                            color = PrinoRiaDim, fontSize = 12.sp,
                            modifier = Modifier.padding(16.dp)
                        )
                    }
                } else items(claims) { claim ->
                    val inviterId   = claim.inviterId ?: ""
                    // A blank inviter name falls back to the first 8 characters of the inviter id.
                    val inviterName = claim.invitedByName.ifBlank { inviterId.take(8) }
                    // Each claim row uses the orange avatar, in contrast to the blue of friend
                    // rows.
                    Surface(shape = RoundedCornerShape(12.dp), color = PrinoRiaCard, border = BorderStroke(1.dp, PrinoRiaBorder)) {
                        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Surface(shape = CircleShape, color = PrinoRiaOrange, modifier = Modifier.size(36.dp)) {
                                Box(contentAlignment = Alignment.Center) {
                                    Text(inviterName.take(1).uppercase(), color = Color.White, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                                }
                            }
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text(inviterName, color = PrinoRiaText, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                                // The number of trips the inviter added this guest to.
                                Text("${claim.tripCount} guest booking(s)", color = PrinoRiaDim, fontSize = 11.sp)
                            }
                            // A claim whose inviterId is null passes "" here; on success the local
                            // filter keeps rows whose id is null, since null differs from "",
                            // until the reload replaces the list.
                            Button(
                                onClick = { claimHistory(inviterId) },
                                colors = ButtonDefaults.buttonColors(containerColor = PrinoRiaTeal),
                                shape  = RoundedCornerShape(10.dp)
                            ) { Text("Claim History", fontWeight = FontWeight.Bold, fontSize = 11.sp) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shared by the empty friends list and the empty claims list when the last load failed.
 */
private const val LOAD_FAILED = "Couldn't load. Check your connection and tap Refresh."
