package com.prinoria.android.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Flight
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import com.prinoria.android.data.model.User

/** Trips, Map, Nostalgia and Account tabs around a create-trip button; Friends and Activity live in the header. */
@Composable
fun PrinoRiaBottomNav(
    current: NavigationDestination,
    onSelect: (NavigationDestination) -> Unit,
    onCreate: () -> Unit,
    currentUser: User,
) {
    NavigationBar {
        tab(NavigationDestination.TRIPS, Icons.Outlined.Flight, current, onSelect)
        tab(NavigationDestination.MAP, Icons.Outlined.Map, current, onSelect)
        FloatingActionButton(onClick = onCreate, modifier = Modifier.align(Alignment.CenterVertically)) {
            Icon(Icons.Default.Add, contentDescription = "Create trip")
        }
        tab(NavigationDestination.NOSTALGIA, Icons.Outlined.AutoAwesome, current, onSelect)
        tab(NavigationDestination.ACCOUNT, Icons.Outlined.Person, current, onSelect, currentUser.name)
    }
}

@Composable
private fun RowScope.tab(
    destination: NavigationDestination,
    icon: ImageVector,
    current: NavigationDestination,
    onSelect: (NavigationDestination) -> Unit,
    description: String? = null,
) {
    NavigationBarItem(
        selected = current == destination,
        onClick = { onSelect(destination) },
        icon = { Icon(icon, contentDescription = description) },
        label = { Text(destination.title) },
    )
}
