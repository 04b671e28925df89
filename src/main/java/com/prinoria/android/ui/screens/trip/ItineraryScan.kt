/*
 * Uploads a PDF chosen by URI to the trip's itinerary scan endpoint and merges the returned items
 * into the itinerary on screen. The caller's UI reads the three MutableState values. The busy flag
 * is raised before any work and reset in finally, even on cancellation, and the message is cleared
 * and then set to one result text.
 */
package com.prinoria.android.ui.screens.trip

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.prinoria.android.data.PrinoRiaApi
import com.prinoria.android.data.model.ItineraryItem
import java.io.IOException
import kotlinx.coroutines.CancellationException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun scanItinerary(
    context: Context,
    uri: Uri,
    tripId: String,
    isScanningItinerary: MutableState<Boolean>,
    itineraryScanMessage: MutableState<String?>,
    itinerary: MutableState<List<ItineraryItem>>
) {
    isScanningItinerary.value = true
    itineraryScanMessage.value = null
    try {
        // A file that cannot be opened is reported like a null stream.
        val bytes = runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
            ?: error("Could not read PDF")
        val requestBody = bytes.toRequestBody("application/pdf".toMediaType())
        val pdfPart = MultipartBody.Part.createFormData("file", "itinerary.pdf", requestBody)
        val response = PrinoRiaApi.service.scanItineraryPdf(tripId, pdfPart)
        val result = response.body()
        if (response.isSuccessful && result != null) {
            // Existing items come first, so distinctBy keeps them over returned duplicates: [a,b]
            // plus [b,c] gives [a,b,c] with the old b.
            itinerary.value = (itinerary.value + result.items).distinctBy { it.id }
            itineraryScanMessage.value = "Added ${result.itemsAdded} activities from the itinerary."
        } else {
            itineraryScanMessage.value = "AI itinerary scan failed (${response.code()})."
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the coroutine is not reported as a scan failure.
        throw e
    } catch (e: IOException) {
        // Only network errors reach this branch, because runCatching above turns read failures
        // into the "Could not read PDF" error handled below.
        itineraryScanMessage.value = "AI itinerary scanning needs an internet connection."
    } catch (e: Exception) {
        itineraryScanMessage.value = "AI itinerary scan failed: ${e.localizedMessage}"
    } finally {
        isScanningItinerary.value = false
    }
}
