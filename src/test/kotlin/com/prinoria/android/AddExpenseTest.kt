/*
 * UI tests for the add-expense dialog, run end to end against the stub backend that AppTest
 * starts. Each test creates a trip through the API as its owner, signs in through the app, opens
 * the trip and then the dialog. It then checks the balance text shown on screen and, where needed,
 * what the backend stored. The tests cover the rounding of an equal split, the EXACT and PERCENT
 * validation messages, and a scanned receipt split BY ITEM under a comma-decimal locale.
 */
package com.prinoria.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.SemanticsMatcher
import com.prinoria.android.data.model.ParticipantAddRequest
import com.prinoria.android.data.model.Trip
import com.prinoria.android.data.model.TripCreate
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows
import org.robolectric.annotation.Config

/** A tall screen, so the tab below the summary is composed without scrolling; the width stays at
 *  320dp, since a wider one hangs dialogs with text fields under Robolectric (robolectric#8460). */
@Config(qualifiers = "w320dp-h1000dp")
class AddExpenseTest : AppTest() {
    /**
     * lazy defers the owner's login to first use in a test body, after the rule has started the
     * stub.
     */
    private val ana by lazy { otherUser("ana@x.com") }

    /** Ana's trip "Goa" with these registered users added, opened in the app as Ana. */
    private fun openTrip(vararg others: String): Trip {
        val trip = runBlocking {
            // body()!! makes the test fail right away if the stub refuses to create the trip.
            var trip = ana.createTrip(TripCreate(name = "Goa", startDate = "2025-01-01", endDate = "2025-01-05"), "k").body()!!
            // Each email is registered through otherUser before it is added, so addParticipant can
            // find that user. trip is reassigned so the returned value carries the full
            // participant list that later assertions read.
            for (email in others) {
                otherUser(email)
                trip = ana.addParticipant(trip.id, ParticipantAddRequest(email = email)).body()!!
            }
            trip
        }
        // Signing in after the data is seeded means the trips list already shows the new trip.
        signIn("ana@x.com")
        waitFor("Goa")
        click("Goa")
        // Waits until the trip screen has loaded before tapping Add expense, so the method returns
        // with the dialog open.
        waitFor("Debts & Balances")
        click("Add expense")
        return trip
    }

    /**
     * Clicks through the semantics action, as AppTest.click does, but accepts any matcher. This
     * matters when several nodes share the same text.
     */
    private fun onClick(matcher: SemanticsMatcher) {
        compose.onNode(matcher).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /** The dialog's confirm button (its title reads the same). */
    private fun confirm() = onClick(hasText("Add Expense") and hasClickAction())

    /** Fills the per-person fields with this label, in participant order. */
    private fun shares(label: String, vararg values: String) {
        val fields = compose.onAllNodes(hasSetTextAction() and hasText(label))
        // For example, three INR values against four matching fields gives first = 1, so the
        // Currency field is skipped. This assumes the per-person fields come last in tree order.
        val first = fields.fetchSemanticsNodes().size - values.size // the Currency field also reads "INR"
        values.forEachIndexed { i, value -> fields[first + i].performTextReplacement(value) }
    }

    /**
     * Takes the first expense's owed amounts. Each test saves only one expense, so that is the one
     * just added.
     */
    private fun owedShares(trip: Trip) = runBlocking { ana.getExpensesForTrip(trip.id).body()!!.first() }
        .contributions.map { it.amountOwed }

    @Test
    fun equalSplitOfTenAmongThreeListsTheExpenseAndTheShares() {
        openTrip("bo@x.com", "cy@x.com")
        type("Description", "Taxi")
        type("Amount", "10.00")
        confirm()
        // 10.00 split three ways gives one share of 3.34 and two of 3.33, which sum to 10.00. The
        // test does not check which member gets the extra cent.
        waitFor("Owed INR 3.34", substring = true)
        compose.onAllNodes(hasText("Owed INR 3.33", substring = true)).assertCountEquals(2)
        click("Expenses")
        waitFor("Taxi")
        waitFor("Paid by ana")
    }

    @Test
    fun splitRulesRefuseWrongSharesAndSavePercentages() {
        val trip = openTrip("bo@x.com", "cy@x.com")
        // Confirming the empty form first checks that a missing description is rejected.
        confirm()
        waitFor("Please enter an expense description")
        type("Description", "Hotel")
        type("Amount", "10.00")
        click("EXACT")
        // 5 + 3 + 1 = 9, which does not match the 10.00 total, so the save is refused.
        shares("INR", "5", "3", "1")
        confirm()
        waitFor("Split amounts must total 10.00 INR.")
        click("PERCENT")
        // 33.33 × 3 = 99.99, just short of 100, so this is refused. The 33.34 on the next try
        // brings the total to exactly 100.
        shares("%", "33.33", "33.33", "33.33")
        confirm()
        waitFor("Percentages must add up to 100%.")
        shares("%", "33.33", "33.33", "33.34")
        confirm()
        waitFor("Owed INR 3.34", substring = true)
        // The saved owed amounts appear in participant order, matching the order the percentages
        // were typed.
        assertEquals(listOf(3.33, 3.33, 3.34), owedShares(trip))
    }

    /** Under a locale that writes decimals with a comma, the scanned total still reads back as an amount. */
    @Test
    @Config(qualifiers = "+de")
    fun scannedReceiptFillsTheFormAndSavesItemsWithTheirAssignees() {
        val trip = openTrip("bo@x.com")
        // The items total 3.50 + 4.50 = 8.00, which the Amount field must show with a dot even
        // under the German locale.
        val receipt = File.createTempFile("receipt", ".txt").apply { writeText("Cafe Blue\nCoffee 3.50\nCake 4.50\n") }
        click("From gallery")
        val shadow = Shadows.shadowOf(compose.activity)
        // Takes the activity request that the gallery button started and answers it with RESULT_OK
        // and the receipt file's Uri.
        val intent = shadow.nextStartedActivityForResult
        shadow.receiveResult(intent.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(receipt)))
        waitFor("Cafe Blue")
        field("Amount").assert(hasText("8.00"))
        // The BY ITEM chip sits off-screen in the scrollable row that holds EQUAL, so the row is
        // scrolled to it before the click.
        compose.onNode(hasScrollToNodeAction() and hasAnyChild(hasText("EQUAL"))).performScrollToNode(hasText("BY ITEM"))
        click("BY ITEM")
        // Taps the added participant's toggle in the Coffee row. The expected line items show that
        // Coffee then belongs to the owner alone, while Cake keeps both members.
        onClick(hasText("bo") and hasClickAction() and hasAnySibling(hasText("Coffee")))
        confirm()
        // The suggested payment shows that the added participant now owes the owner.
        waitFor("bo pays ana")
        // The destructuring relies on the owner coming first and the added participant second in
        // the participant list.
        val (anaId, boId) = trip.participants.map { it.id }
        assertEquals(
            listOf("Coffee" to anaId, "Cake" to anaId, "Cake" to boId),
            runBlocking { ana.getExpensesForTrip(trip.id).body()!!.first() }.lineItems.map { it.itemName to it.assignedTo },
        )
    }
}
