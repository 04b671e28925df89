/*
 * Exercises the trip Itinerary tab: adding activities per day, keeping a done toggle across a
 * reload, and importing activities from a picked PDF. openItinerary seeds Ana's three-day trip and
 * opens its tab. add and refresh wait for the UI to settle after each action. scan answers the
 * file picker through Robolectric's activity shadow.
 */
package com.prinoria.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performScrollToIndex
import com.prinoria.android.data.model.ItineraryCreate
import com.prinoria.android.data.model.TripCreate
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

@OptIn(ExperimentalTestApi::class)
class ItineraryTest : AppTest() {
    /**
     * The lazy delegate creates the client on first use inside a test, not when JUnit constructs
     * the test instance.
     */
    private val ana by lazy { otherUser("ana@example.com") }

    /** Ana's trip, opened on its Itinerary tab; returns its id. */
    private fun openItinerary(): String {
        val trip = runBlocking { ana.createTrip(TripCreate(name = "Lake trip", startDate = "2025-01-01", endDate = "2025-01-03"), "t").body()!! }
        signIn("ana@example.com")
        waitFor("Lake trip")
        click("Lake trip")
        waitFor("Itinerary")
        click("Itinerary")
        // Scrolls the lazy list to its third item, so the day's content is composed and waitFor
        // can find it.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(2)
        waitFor("No activities planned for this day.")
        return trip.id
    }

    /** Confirms the activity dialog and waits for it to close. */
    private fun add() {
        click("Add")
        // The dialog title holds the day number, so a substring match covers every day. Waiting
        // for it to vanish means the save finished before the next step looks for the row.
        compose.waitUntilDoesNotExist(hasText("Add activity · Day", substring = true), 10_000)
    }

    private fun refresh() {
        click("Refresh")
        // Refresh is only matched once it is enabled again, so later asserts run after the reload
        // completes.
        compose.waitUntilAtLeastOneExists(hasContentDescription("Refresh") and isEnabled(), 10_000)
    }

    @Test
    fun addsActivitiesPerDayAndKeepsOneToggledDoneAfterARefresh() {
        val tripId = openItinerary()
        click("Add activity")
        click("Add")
        // An empty title must keep the dialog open and show the validation message.
        waitFor("Please enter a title")
        type("Title", "Museum")
        type("Time (HH:MM)", "09:30")
        type("Location", "Old town")
        add()
        waitFor("Museum")
        waitFor("09:30")
        waitFor("Old town")

        // The day chips run up to the highest day holding an item, so day 2 needs one first.
        runBlocking { ana.createItineraryItem(tripId, ItineraryCreate(eventId = tripId, dayNumber = 2, title = "Boat ride"), "i") }
        refresh()
        waitFor("Day 2")
        click("Day 2")
        waitFor("Boat ride")
        compose.onNode(hasText("Museum")).assertDoesNotExist()
        click("Add activity")
        waitFor("Add activity · Day 2")
        type("Title", "Dinner cruise")
        add()
        waitFor("Dinner cruise")

        click("Dinner cruise")
        // Each row's done switch is the toggleable child of the node holding that row's title,
        // which tells the rows apart.
        val done = isToggleable() and hasParent(hasText("Dinner cruise"))
        // runCatching turns each failed assert into false, so the check is retried until the
        // toggle lands.
        compose.waitUntil(10_000) { runCatching { compose.onNode(done).assertIsOn() }.isSuccess }
        refresh()
        // The switch is still on after a reload, so the done state came back from the server.
        compose.onNode(done).assertIsOn()
        compose.onNode(isToggleable() and hasParent(hasText("Boat ride"))).assertIsOff()
        click("Day 1")
        waitFor("Museum")
        compose.onNode(hasText("Dinner cruise")).assertDoesNotExist()
    }

    @Test
    fun scannedPdfAddsItsActivities() {
        openItinerary()
        val pdf = File.createTempFile("itinerary", ".pdf").apply { deleteOnExit() }
        // Builds a one-page Helvetica PDF with three lines. The heading has no Day entry, so only
        // the two Day lines should become activities.
        PDDocument().use { doc ->
            val page = PDPage().also { doc.addPage(it) }
            PDPageContentStream(doc, page).use { text ->
                text.beginText()
                text.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 12f)
                text.newLineAtOffset(50f, 700f)
                text.setLeading(16f)
                for (line in listOf("Lake trip plan", "Day 1 08:00 Breakfast", "Day 2 10:15 Kayaking")) {
                    text.showText(line)
                    text.newLine()
                }
                text.endText()
            }
            doc.save(pdf)
        }
        scan(pdf)
        waitFor("Added 2 activities from the itinerary.")
        waitFor("Breakfast")
        click("Day 2")
        waitFor("Kayaking")
        waitFor("10:15")

        // A plain text file named .pdf is not a PDF. The scan must fail with 400 and leave the
        // earlier activities in place.
        scan(File.createTempFile("notes", ".pdf").apply { deleteOnExit(); writeText("Day 1 12:00 Lunch") })
        waitFor("AI itinerary scan failed (400).")
        waitFor("Kayaking")
    }

    /** Presses the scan button and answers the PDF picker with the file. */
    private fun scan(file: File) {
        click("Scan itinerary PDF")
        val shadow = shadowOf(compose.activity)
        val started = shadow.nextStartedActivityForResult
        // The picker must ask for PDFs. receiveResult then hands the file URI back as if the user
        // had chosen it.
        assertEquals("application/pdf", started.intent.type)
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }
}
