/*
 * Tests the trips list: the guest-claims card, creating a trip and opening it, the map's active
 * and past filters, and the create dialog's checks. assertTripOpen also waits for the back button,
 * so a trip name still showing in the list cannot pass the check alone.
 */
package com.prinoria.android

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithText
import com.prinoria.android.data.model.ParticipantAddRequest
import com.prinoria.android.data.model.TripCreate
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class TripsTest : AppTest() {
    /** The trip detail is open (its back button shows) and its top bar names the trip. */
    private fun assertTripOpen(name: String) {
        compose.waitUntilAtLeastOneExists(hasContentDescription("Back"), 10_000)
        waitFor(name)
    }

    @Test
    fun claimsCardOpensFriendsAndCreateButtonCreatesAndOpensATrip() {
        runBlocking {
            val bob = otherUser("bob@example.com")
            val trip = bob.createTrip(TripCreate(name = "Dalat", startDate = "2025-01-01", endDate = "2025-01-02"), "k1").body()!!
            // Ana is added by email before her first sign-in, so she sees one guest booking to
            // claim and no trips yet.
            bob.addParticipant(trip.id, ParticipantAddRequest(email = "ana@example.com"))
        }
        signIn("ana@example.com")
        waitFor("No trips yet")
        click("1 guest history waiting to be claimed")
        waitFor("Find a friend")

        click("Create trip")
        type("Trip name", "Hanoi Spring")
        type("Location", "Hanoi")
        type("Start date (yyyy-MM-dd)", "2030-03-01")
        type("End date (yyyy-MM-dd)", "2030-03-05")
        click("Create")
        assertTripOpen("Hanoi Spring")

        click("Back")
        waitFor("Hanoi Spring")
        // The dialog has closed, and the trip card shows its location, date range and a count of
        // one person.
        compose.onNodeWithText("Trip name").assertDoesNotExist()
        compose.onNodeWithText("Hanoi").assertExists()
        compose.onNodeWithText("2030-03-01 – 2030-03-05").assertExists()
        compose.onNodeWithText("1 person").assertExists()
        click("Hanoi Spring")
        assertTripOpen("Hanoi Spring")
    }

    @Test
    fun mapListsTripsAndSplitsActiveFromPastByEndDate() {
        // Dates relative to today keep the split stable: Hue ended yesterday so it is past, and
        // Sapa ends today so it is still active.
        val today = LocalDate.now()
        runBlocking {
            val ana = otherUser("ana@example.com")
            ana.createTrip(TripCreate(name = "Hue", locationName = "Hue", locationLat = 16.46, locationLng = 107.59,
                startDate = "${today.minusDays(9)}", endDate = "${today.minusDays(1)}"), "k1")
            ana.createTrip(TripCreate(name = "Sapa", locationName = "Sapa", locationLat = 22.34, locationLng = 103.84,
                startDate = "${today.minusDays(2)}", endDate = "$today"), "k2")
        }
        signIn("ana@example.com")
        click("Map")
        waitFor("Hue")
        waitFor("Sapa")

        click("Active")
        compose.onNodeWithText("Hue").assertDoesNotExist()
        compose.onNodeWithText("Sapa").assertExists()
        click("Past")
        compose.onNodeWithText("Sapa").assertDoesNotExist()
        click("Hue")
        assertTripOpen("Hue")
    }

    @Test
    fun createDialogRefusesBlankNameBadCoordinatesAndServerRefusal() {
        signIn("ana@example.com")
        click("Create trip")
        click("Create")
        waitFor("Please enter a trip name")

        type("Trip name", "Backwards")
        type("Latitude", "north")
        // A non-numeric latitude must be refused with its own message.
        click("Create")
        waitFor("Latitude and longitude must be numbers")

        // Clearing Latitude makes the coordinates valid again. The end date falls before the
        // start, and the server refuses this with 400, shown after an Error prefix.
        type("Latitude", "")
        type("Start date (yyyy-MM-dd)", "2030-03-05")
        type("End date (yyyy-MM-dd)", "2030-03-01")
        click("Create")
        waitFor("Error: Server rejected trip (400)")
    }
}
