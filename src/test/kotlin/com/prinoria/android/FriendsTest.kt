/*
 * Drives the Friends and Activity screens against data seeded through API clients for other users.
 * Each test seeds that data first, then signs in and walks the UI, waiting on exact on-screen
 * strings. search and anasTrip are the shared setup steps.
 */
package com.prinoria.android

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.prinoria.android.data.model.Contribution
import com.prinoria.android.data.model.ExpenseCreate
import com.prinoria.android.data.model.ParticipantAddRequest
import com.prinoria.android.data.model.TripCreate
import kotlinx.coroutines.runBlocking
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class FriendsTest : AppTest() {
    /** Types into the one search field and presses the icon button beside it. */
    private fun search(query: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(query)
        // The icon button is found as the clickable sibling of the text field. Excluding the node
        // with text Add stops it from also matching a found user's Add button, which would give
        // onNode two matches and fail.
        compose.onNode(hasClickAction() and hasAnySibling(hasSetTextAction()) and hasText("Add").not())
            .performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Returns Ana's client paired with her new trip. body()!! fails the test at once if the create
     * returns no body. The second createTrip argument is the idempotency key, as OfflineTest
     * relies on.
     */
    private fun anasTrip() = otherUser("ana@example.com").let { ana ->
        runBlocking { ana to ana.createTrip(TripCreate(name = "Lake trip", startDate = "2025-01-01", endDate = "2025-01-02"), "t").body()!! }
    }

    @Test
    fun searchFindsNoOneForAnUnknownPhoneAndAddsARegisteredUser() {
        otherUser("bob@example.com")
        signIn("ana@example.com")
        click("Friends")
        waitFor("You haven't added any friends yet.")
        search("+15550009")
        waitFor("No registered user found with that phone or email.")
        // The email is upper-cased, so the search must ignore case to find bob.
        search("BOB@example.com")
        waitFor("Add")
        click("Add")
        waitFor("Friend request sent!")
        waitFor("Drivers (1)")
        waitFor("bob")
    }

    @Test
    fun guestAddedByPhoneSignsInWithItAndClaimsTheTrip() {
        val (ana, trip) = anasTrip()
        runBlocking { ana.addParticipant(trip.id, ParticipantAddRequest(phone = "+15550001")) }
        signIn("+15550001")
        waitFor("1 guest history waiting to be claimed")
        click("Friends")
        // The badge is a bare, non-clickable "1", so the Guest Claims button cannot match it. When
        // it vanishes after the claim, the claim count has gone to zero.
        val headerBadge = hasText("1") and hasClickAction().not()
        compose.waitUntilAtLeastOneExists(headerBadge, 10_000)
        click("Guest Claims")
        waitFor("1 guest booking(s)")
        waitFor("ana")
        click("Claim History")
        compose.waitUntilDoesNotExist(headerBadge, 10_000)
        click("Trips")
        waitFor("Lake trip")
    }

    @Test
    fun activityListsAnExpenseWithItsAmountAndOpensItsTrip() {
        val (ana, trip) = anasTrip()
        runBlocking {
            val me = ana.getMe().body()!!.id
            ana.createExpense(ExpenseCreate(eventId = trip.id, description = "Dinner", totalAmount = 42.5,
                contributions = listOf(Contribution(userId = me, amountPaid = 42.5, amountOwed = 42.5))), "e")
        }
        signIn("ana@example.com")
        click("Activity")
        waitFor("INR 42.50")
        waitFor("ana · added an expense")
        compose.onNode(hasText("Dinner")).assertIsEnabled()
        click("Dinner")
        waitFor("Debts & Balances")
        waitFor("Lake trip")
    }
}
