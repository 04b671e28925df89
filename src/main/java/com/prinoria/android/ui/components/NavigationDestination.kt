/*
 * Six destinations, each pairing a lowercase route string with its capitalised title; all route
 * values are distinct.
 */
package com.prinoria.android.ui.components

/**
 * Navigation destination enum
 */
enum class NavigationDestination(val route: String, val title: String) {
    TRIPS("trips", "Trips"),
    MAP("map", "Map"),
    NOSTALGIA("nostalgia", "Nostalgia"),
    ACCOUNT("account", "Account"),
    FRIENDS("friends", "Friends"),
    ACTIVITY("activity", "Activity")
}
