/*
 * Loads the current user's trips, filters them with an All/Active/Past chip, and shows those with
 * coordinates as osmdroid markers above a horizontal row of trip cards. All state lives in
 * remembered Compose variables, so each recomposition recomputes visibleTrips and mapTrips from
 * trips, filter and today. One MapView is kept per context, its markers are rebuilt in the
 * AndroidView update block, and it is detached when the map branch leaves composition. Tapping a
 * marker stores selectedId and pans to it, while tapping a card hands the trip id to onSelectTrip.
 */
package com.prinoria.android.ui.screens.map

import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import com.prinoria.android.data.model.Trip
import com.prinoria.android.data.model.User

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

@Composable
fun MemoryMapScreen(currentUser: User, onSelectTrip: (String) -> Unit) {
    val context = LocalContext.current
    var trips by remember { mutableStateOf<List<Trip>>(emptyList()) }
    var selectedId by remember { mutableStateOf<String?>(null) }
    var filter by remember { mutableStateOf("All") }
    var loading by remember { mutableStateOf(true) }
    // Keyed on currentUser.id, so switching users reruns the load. loading stays true until
    // loadTrips returns, which keeps the spinner up in place of the map.
    LaunchedEffect(currentUser.id) { loading = true; trips = loadTrips(); loading = false }
    // Computed once on first composition and remembered, so it does not roll over at midnight
    // while the screen stays composed.
    val today = remember { SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()) }
    // The comparison is on strings, and it matches date order only because both sides use the
    // zero-padded yyyy-MM-dd form. take(10) drops any time part of endDate. An end date equal to
    // today gives end >= today, so that trip counts as active.
    val visibleTrips = trips.filter { trip ->
        val end = trip.endDate.take(10)
        // Trips ending today or later count as active
        val isActive = end >= today
        // filter must equal one of the chip labels exactly. Any other value would hide every trip.
        filter == "All" || (filter == "Active" && isActive) || (filter == "Past" && !isActive)
    }
    // A trip is left off the map only when both coordinates are exactly 0.0. A point on the
    // equator with a nonzero longitude still gets a marker.
    val mapTrips = visibleTrips.filter { it.locationLat != 0.0 || it.locationLng != 0.0 }

    Column(Modifier.fillMaxSize()) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Memory Map", style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.onBackground)
            Text("Revisit the places you explored together", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("All", "Active", "Past").forEach {
                    FilterChip(selected = filter == it, onClick = { filter = it }, label = { Text(it) })
                }
            }
        }

        // weight(1f) gives the map whatever height remains after the header and the card row.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            when {
                loading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                mapTrips.isEmpty() -> Column(modifier = Modifier.align(Alignment.Center).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Outlined.LocationOn, contentDescription = null, modifier = Modifier.size(36.dp))
                    Spacer(Modifier.height(10.dp))
                    Text("No mapped trips yet", style = MaterialTheme.typography.titleMedium)
                    Text("Trips with a location will appear here.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                else -> {
                    // osmdroid sends this value as the User-Agent on tile requests. It is set
                    // here, on each pass through this branch, before the MapView is created.
                    Configuration.getInstance().userAgentValue = context.packageName
                    // remember(context) keeps a single MapView across recompositions and only
                    // builds a new one when the context changes.
                    val mapView = remember(context) {
                        MapView(context).apply {
                            setTileSource(TileSourceFactory.MAPNIK)
                            setMultiTouchControls(true)
                            controller.setZoom(3.0)
                        }
                    }
                    // Runs when the map branch leaves composition, for example on a switch to the
                    // loading or empty state, and releases the map's resources.
                    DisposableEffect(mapView) {
                        onDispose { mapView.onDetach() }
                    }
                    // update reruns whenever state it reads changes. It clears every overlay and
                    // adds one marker per mapTrips entry, so a new filter never leaves stale
                    // markers. The map centers on the first trip only while selectedId is null.
                    // first() cannot throw here, because this branch is reached only when mapTrips
                    // is not empty.
                    AndroidView(
                        factory = { mapView },
                        modifier = Modifier.fillMaxSize(),
                        update = { view ->
                            view.overlays.clear()
                            mapTrips.forEach { trip ->
                                val point = GeoPoint(trip.locationLat, trip.locationLng)
                                view.overlays.add(Marker(view).apply {
                                    position = point
                                    title = trip.name
                                    subDescription = trip.locationName
                                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                                    // Setting selectedId recomposes and rebuilds the markers.
                                    // Because selectedId is no longer null, the recenter on the
                                    // first trip is then skipped and the pan to the tapped point
                                    // stands. Returning true marks the tap as handled.
                                    setOnMarkerClickListener { _, _ ->
                                        selectedId = trip.id
                                        view.controller.animateTo(point)
                                        true
                                    }
                                })
                            }
                            if (selectedId == null) view.controller.setCenter(GeoPoint(mapTrips.first().locationLat, mapTrips.first().locationLng))
                            view.invalidate()
                        },
                    )
                }
            }
        }

        // The cards use visibleTrips, not mapTrips, so trips without coordinates still get a card.
        if (visibleTrips.isNotEmpty()) {
            LazyRow(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keying by id keeps card identity stable as the filter changes. Duplicate ids
                // would make LazyRow throw.
                items(visibleTrips, key = { it.id }) { trip ->
                    Card(modifier = Modifier.width(180.dp).clickable { onSelectTrip(trip.id) }, shape = RoundedCornerShape(16.dp)) {
                        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(trip.name, fontWeight = FontWeight.Bold, maxLines = 1)
                            Text(trip.locationName, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, style = MaterialTheme.typography.bodySmall)
                            // take(10) shows only the date part of each timestamp.
                            Text("${trip.startDate.take(10)} - ${trip.endDate.take(10)}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }
}
