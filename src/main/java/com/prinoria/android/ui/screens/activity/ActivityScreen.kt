/*
 * Shows a timeline of recent activity from the API, with a loading, empty, failure or list view.
 * On first composition a LaunchedEffect calls loadData, which launches a coroutine in the
 * composition's scope, calls getActivity with 40 and writes the result into three remembered state
 * holders. The Scaffold body reads those holders on each recomposition to choose what to show.
 * Refresh sets loading back to true before reloading, so the spinner replaces the list until the
 * request ends, and tapping a row that has an eventId passes it to onSelectTripId.
 */
package com.prinoria.android.ui.screens.activity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Flight
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prinoria.android.data.PrinoRiaApi
import com.prinoria.android.data.model.ActivityItem
import com.prinoria.android.ui.components.ActivityRow
import com.prinoria.android.ui.components.EmptyState
import com.prinoria.android.ui.theme.Emerald600
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActivityScreen(
    onSelectTripId: (String) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    val list = remember { mutableStateOf(emptyList<ActivityItem>()) }
    // Starts true so the spinner shows before the first response arrives.
    val loading = remember { mutableStateOf(true) }
    val failed = remember { mutableStateOf(false) }

    fun loadData() {
        scope.launch {
            try {
                // The body is checked for null before the non-null assertion below, so an empty
                // successful response counts as a failure rather than throwing.
                val r = PrinoRiaApi.service.getActivity(40)
                if (r.isSuccessful && r.body() != null) {
                    list.value = r.body()!!.activities
                    failed.value = false
                } else failed.value = true
            } catch (e: Exception) {
                // A failed request keeps the current list; an empty one shows the failure.
                failed.value = true
            } finally {
                // Runs whichever branch was taken, so the spinner is cleared after success, an
                // error status or an exception alike.
                loading.value = false
            }
        }
    }

    // The Unit key makes this run once when the screen enters composition, not on every
    // recomposition; later loads come only from Refresh.
    LaunchedEffect(Unit) {
        loadData()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Activity") },
                actions = {
                    IconButton(onClick = {
                        loading.value = true
                        loadData()
                    }) {
                        Icon(Icons.Default.Refresh, contentDescription = "Refresh")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
            )
        },
    ) { padding ->
        if (loading.value) {
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Emerald600)
            }
        } else if (list.value.isEmpty()) {
            Box(modifier = Modifier.padding(padding), contentAlignment = Alignment.TopStart) {
                // The failed flag is read only in this branch, so a failed refresh while items are
                // already loaded leaves the old list on screen with no failure message.
                if (failed.value) {
                    EmptyState(icon = Icons.Default.History, title = "Couldn't load activity", message = "Check your connection and tap Refresh.")
                } else EmptyState(
                    icon = Icons.Default.History,
                    title = "No recent activity",
                    message = "When expenses are logged, settlements recorded, or trips created, timeline updates will appear here.",
                )
            }
        } else {
            LazyColumn(
                modifier = modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keying by id lets Compose keep each row's state across reloads; LazyColumn
                // requires these keys to be unique within the list.
                items(list.value, key = { it.id }) { item ->
                    val icon = when {
                        // The checks run in order and the first match wins, so a type such as
                        // "trip_expense" gets the Description icon because "expense" is tested
                        // before "trip".
                        item.type.contains("settlement", ignoreCase = true) -> Icons.Default.Payments
                        item.type.contains("expense", ignoreCase = true) -> Icons.Default.Description
                        item.type.contains("trip", ignoreCase = true) -> Icons.Default.Flight
                        else -> Icons.Default.History
                    }
                    // When eventId is null, onClick is null and the row gets no click handler;
                    // otherwise the eventId is passed on as the trip id.
                    ActivityRow(
                        icon = icon,
                        headline = item.headline,
                        detail = item.detail,
                        amountText = item.amountText,
                        onClick = item.eventId?.let { id -> { onSelectTripId(id) } },
                    )
                }
            }
        }
    }
}
