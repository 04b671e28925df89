/*
 * Checks how the Nostalgia screen ranks the places and friends across Ana's trips, and its empty
 * state. Trips are seeded through the API. Each expected card is reached by scrolling the list to
 * a node whose children and descendants hold the rank, name and summary texts.
 */
package com.prinoria.android

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import com.prinoria.android.data.model.ParticipantAddRequest
import com.prinoria.android.data.model.TripCreate
import kotlinx.coroutines.runBlocking
import org.junit.Test

class NostalgiaTest : AppTest() {
    /**
     * Matches a node whose subtree holds every given text. reduce needs at least one text and
     * throws when called with none.
     */
    private fun card(vararg texts: String) =
        texts.map { hasAnyDescendant(hasText(it)) }.reduce(SemanticsMatcher::and)

    @Test
    fun ranksTheMostVisitedPlaceAndTheMostSharedFriendFirst() {
        val ana = otherUser("ana@example.com")
        otherUser("bob@example.com")
        otherUser("zoe@example.com")
        runBlocking {
            // Paris appears twice with zoe and Hue once with bob, so Paris and zoe rank first.
            // Destructuring a List takes its first four elements.
            for ((name, place, start, friend) in listOf(
                listOf("Hue trip", "Hue", "2023-03-01", "bob@example.com"),
                listOf("Paris trip", "Paris", "2024-06-01", "zoe@example.com"),
                listOf("Paris again", "Paris", "2025-06-01", "zoe@example.com"),
            )) {
                val trip = ana.createTrip(TripCreate(name = name, locationName = place, startDate = start, endDate = start), name).body()!!
                ana.addParticipant(trip.id, ParticipantAddRequest(email = friend))
            }
        }
        signIn("ana@example.com")
        click("Nostalgia")
        waitFor("3 trips")
        waitFor("2 places")
        val list = compose.onNode(hasScrollToNodeAction())
        // performScrollToNode fails when no item matches, so each call also asserts rank, name and
        // card text, with trips listed newest first.
        list.performScrollToNode(hasAnyChild(hasText("#1 zoe")) and card("2 shared trips", "Paris again (2025), Paris trip (2024)"))
        list.performScrollToNode(hasAnyChild(hasText("#2 bob")) and card("1 shared trip", "Hue trip (2023)"))
        list.performScrollToNode(hasAnyChild(hasText("#1")) and hasAnyChild(hasText("Paris")) and card("2 visits", "Paris again (2025), Paris trip (2024)"))
        list.performScrollToNode(hasAnyChild(hasText("#2")) and hasAnyChild(hasText("Hue")) and card("1 visit"))
    }

    @Test
    fun userWithoutTripsSeesTheEmptyState() {
        signIn("ana@example.com")
        click("Nostalgia")
        waitFor("No memories yet")
    }
}
