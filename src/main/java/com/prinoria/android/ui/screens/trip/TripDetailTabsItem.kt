/*
 * Renders a horizontally scrollable tab row for trip detail sections, driven by a MutableState
 * index owned by the caller. Clicking a tab writes its position into that state, which recomposes
 * this row and anything else reading the same state.
 */
package com.prinoria.android.ui.screens.trip

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Lazy list block: scrollable tab row for trip detail sections.
 */
internal class TripDetailTabsItem(
    private val selectedTabIndex: MutableState<Int>,
    private val tabs: List<String>,
) {
    @Composable
    operator fun invoke() {
        ScrollableTabRow(
            selectedTabIndex = selectedTabIndex.value,
            modifier = Modifier.fillMaxWidth(),
            containerColor = MaterialTheme.colorScheme.surface,
            edgePadding = 0.dp,
        ) {
            // Each label's list position is the value stored as the selection, so reordering tabs
            // changes which index means which section.
            tabs.forEachIndexed { index, item ->
                val selected = selectedTabIndex.value == index
                Tab(
                    selected = selected,
                    onClick = { selectedTabIndex.value = index },
                    text = {
                        Text(
                            item,
                            fontSize = 13.sp,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                        )
                    },
                )
            }
        }
    }
}
