/*
 * Tests the trip detail screen's settle-up, expense, analytics, participant and delete flows.
 * openTrip seeds Ana's Goa trip through the API, optionally with Bo and a Taxi expense. It then
 * signs in as Ana, opens the trip and waits for its Debts & Balances tab.
 */
package com.prinoria.android

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import com.prinoria.android.data.model.Contribution
import com.prinoria.android.data.model.ExpenseCreate
import com.prinoria.android.data.model.ParticipantAddRequest
import com.prinoria.android.data.model.TripCreate
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.robolectric.annotation.Config

/** A tall screen, so the tab below the summary is composed without scrolling; the width stays at
 *  320dp, since a wider one hangs dialogs with text fields under Robolectric (robolectric#8460). */
@Config(qualifiers = "w320dp-h1000dp")
class TripDetailTest : AppTest() {
    /** Ana's trip "Goa" with Bo; Ana paid [amount] for [category], shared equally. Opens it as Ana. */
    private fun openTrip(amount: Double? = null, category: String = "Food", withBo: Boolean = true) {
        runBlocking { setUp(amount, category, withBo) }
        signIn("ana@x.com")
        waitFor("Goa")
        click("Goa")
        waitFor("Debts & Balances")
    }

    private suspend fun setUp(amount: Double?, category: String, withBo: Boolean) {
        val ana = otherUser("ana@x.com")
        // var, because adding Bo returns the updated trip, whose participant list the expense
        // shares are built from.
        var trip = ana.createTrip(TripCreate(name = "Goa", startDate = "2025-01-01", endDate = "2025-01-05"), "k").body()!!
        if (withBo) {
            otherUser("bo@x.com")
            trip = ana.addParticipant(trip.id, ParticipantAddRequest(email = "bo@x.com")).body()!!
        }
        if (amount != null) {
            // Each participant owes half the amount, and only the creator paid. With 10.0 and two
            // people, Ana pays 10 and owes 5, and Bo pays 0 and owes 5, so Bo owes Ana 5. userId!!
            // fails on a participant without a user id.
            val shares = trip.participants.map { Contribution(userId = it.userId!!, amountOwed = amount / 2, amountPaid = if (it.userId == trip.createdById) amount else 0.0) }
            ana.createExpense(ExpenseCreate(eventId = trip.id, description = "Taxi", category = category, totalAmount = amount, contributions = shares), "e")
        }
    }

    @Test
    fun settleRecordsTheSuggestedPaymentAndClearsTheDebt() {
        openTrip(10.0)
        waitFor("bo pays ana")
        click("Settle")
        click("Record Payment")
        waitFor("Everyone is settled up.")
        compose.onNode(hasText("You are settled up")).assertExists()
    }

    @Test
    fun deletingAnExpenseRemovesItsRowAndItsDebt() {
        openTrip(10.0)
        waitFor("bo pays ana")
        click("Expenses")
        // An empty substring matches any text or description, so negating both in the matcher
        // below leaves only clickable nodes with no label.
        waitFor("Paid by ana")
        // The row's delete icon is the one action on the screen without a label.
        compose.onNode(hasClickAction() and !hasText("", substring = true) and !hasContentDescription("", substring = true))
            .performSemanticsAction(SemanticsActions.OnClick)
        waitFor("No expenses yet")
        click("Debts & Balances")
        waitFor("Everyone is settled up.")
    }

    @Test
    fun insightsShowTotalCategoryAndWhoPaysNext() {
        openTrip(10.0, category = "Transport")
        click("Analytics")
        waitFor("Total spent")
        waitFor("INR 10.00")
        waitFor("Transport")
        // Bo paid nothing, so his balance is lowest. The substring match allows the rest of the
        // sentence.
        waitFor("bo has the lowest balance", substring = true)
    }

    @Test
    fun addingARegisteredUserByEmailListsThem() {
        otherUser("bo@x.com")
        openTrip(withBo = false)
        click("Add participant")
        // Add with an empty field must be refused.
        click("Add")
        waitFor("Enter a name, phone or email")
        type("Phone or email", "bo@x.com")
        click("Add")
        waitFor("bo")
    }

    @Test
    fun deletingTheTripReturnsToTheListWithoutIt() {
        openTrip()
        click("Delete trip")
        click("Delete")
        // Goa was Ana's only trip, so the list returns to its empty state.
        waitFor("No trips yet")
        compose.onNode(hasText("Goa")).assertDoesNotExist()
    }

    @Test
    fun settleUpRefusesAnEmptyAmountAndOnePersonOnBothSides() {
        openTrip()
        click("Settle up")
        click("Record Payment")
        waitFor("Please enter a valid repayment amount")
        // Choosing the first clickable bo entry is expected to leave Bo as both payer and
        // receiver, which must be refused.
        compose.onAllNodes(hasText("bo") and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
        type("Repayment Amount (INR)", "5")
        click("Record Payment")
        waitFor("Payer and receiver cannot be the same person")
    }
}
