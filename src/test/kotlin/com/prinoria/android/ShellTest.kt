/*
 * Covers the app shell: the Account screen's balance, profile save, theme switch and logout, plus
 * the header shortcuts and the help dialog. The first test seeds a shared trip with an expense
 * through the API, so the Account screen has a debt to show. The theme and name must survive
 * activity recreation.
 */
package com.prinoria.android

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import com.prinoria.android.data.model.Contribution
import com.prinoria.android.data.model.ExpenseCreate
import com.prinoria.android.data.model.ParticipantAddRequest
import com.prinoria.android.data.model.TripCreate
import kotlinx.coroutines.runBlocking
import org.junit.Test

class ShellTest : AppTest() {
    /** The Account screen's dark-theme switch (the second switch, after "Discoverable by phone"). */
    private fun darkSwitch() = compose.onAllNodes(isToggleable())[1]

    @Test
    fun accountSavesNameKeepsThemeAcrossRecreateAndLogsOut() {
        runBlocking {
            val ana = otherUser("ana@example.com")
            val bob = otherUser("bob@example.com")
            // Bob paid 100 and owes 50, and the trip creator Ana owes the other 50, so Ana sees
            // she owes INR 50.00. Porto has no expenses, and that is where Settled is expected.
            val bobId = bob.getMe().body()!!.id
            ana.createTrip(TripCreate(name = "Porto", startDate = "2025-01-01", endDate = "2025-01-03"), "k1")
            val trip = ana.createTrip(TripCreate(name = "Lisbon", startDate = "2025-02-01", endDate = "2025-02-03"), "k2").body()!!
            ana.addParticipant(trip.id, ParticipantAddRequest(userId = bobId))
            bob.createExpense(ExpenseCreate(eventId = trip.id, description = "Dinner", totalAmount = 100.0, contributions = listOf(
                Contribution(userId = bobId, amountPaid = 100.0, amountOwed = 50.0), Contribution(userId = trip.createdById, amountOwed = 50.0))), "k3")
        }
        signIn("ana@example.com")
        click("Account")
        waitFor("You owe INR 50.00")
        compose.onNodeWithText("Settled").assertExists()

        // A name of only a space must be refused as empty.
        type("Name", " ")
        click("Save profile")
        waitFor("Name cannot be empty")
        type("Name", "Bea")
        click("Save profile")
        waitFor("Profile saved")

        darkSwitch().assertIsOff().performSemanticsAction(SemanticsActions.OnClick)
        // Recreating the activity rebuilds the UI, so the greeting and the switch being on show
        // that the name and theme were kept.
        compose.activityRule.scenario.recreate()
        waitFor("Hi, Bea")
        click("Account")
        waitFor("Log out")
        darkSwitch().assertIsOn()

        click("Log out")
        waitFor("Welcome")
        compose.onNodeWithText("Sign in").assertExists()
    }

    @Test
    fun headerShortcutsOpenTheirScreensAndHelp() {
        signIn("ana@example.com")
        click("Help")
        waitFor("Trợ giúp")
        click("Đã hiểu")
        compose.onNodeWithText("Trợ giúp").assertDoesNotExist()

        click("Friends")
        waitFor("Find a friend")
        click("Activity")
        waitFor("Activity")
        click("A")
        waitFor("Log out")
        click("Theme")
        // The Theme shortcut is expected to leave the dark switch on, though it starts off.
        darkSwitch().assertIsOn()
        click("PrinoRia")
        waitFor("Your trips")
    }
}
