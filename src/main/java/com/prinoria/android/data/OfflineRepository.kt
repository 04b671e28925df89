/*
 * Sends trip, expense, itinerary and settlement writes to the server, and deletes through a
 * caller-supplied call. When the network fails or the server answers 5xx, it stores the request in
 * OfflineMutationQueue and returns a local placeholder object. Each create call builds its
 * QueuedMutation first, so one mutation id goes with the online request, into the queue, and into
 * the "offline-" id of the placeholder. The pendingExpenses and pendingTrips readers rebuild
 * placeholders from the queue with that same "offline-<mutation id>" form, so a returned
 * placeholder and its later rebuilt copy share an id.
 */
package com.prinoria.android.data

import android.content.Context
import com.prinoria.android.data.model.Expense
import com.prinoria.android.data.model.ExpenseCreate
import com.prinoria.android.data.model.ItineraryCreate
import com.prinoria.android.data.model.ItineraryItem
import com.prinoria.android.data.model.Settlement
import com.prinoria.android.data.model.SettlementCreate
import com.prinoria.android.data.model.Trip
import com.prinoria.android.data.model.TripCreate
import com.prinoria.android.data.model.TripParticipant
import com.prinoria.android.data.model.User
import com.google.gson.Gson
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import retrofit2.Response

object OfflineRepository {
    /**
     * One shared Gson serializes requests into jsonBody when queuing and parses them back in the
     * pending readers, so both directions use the same field mapping.
     */
    private val gson = Gson()

    // Server-side failures are queued for a later retry; other error codes are rejections.
    private fun shouldQueue(code: Int): Boolean = code >= 500

    /**
     * A new SimpleDateFormat is built on each call rather than shared, as that class is not
     * thread-safe. The zone is forced to UTC so the literal 'Z' suffix is accurate.
     */
    private fun nowIso(): String {
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        return formatter.format(Date())
    }

    /**
     * The outcome depends on the response. A body that carries an expense is returned. A missing
     * expense with code 503 queues the request and returns a placeholder, while code 400 throws.
     * An IOException also queues. Exceptions of other types propagate to the caller.
     */
    suspend fun createExpense(context: Context, request: ExpenseCreate, user: User): Expense {
        val mutation = QueuedMutation(
            method = "POST",
            path = "expenses/",
            jsonBody = gson.toJson(request)
        )
        return try {
            val response = PrinoRiaApi.service.createExpense(request, mutation.id)
            // The server wraps the expense in a body object, so a body without an expense field
            // counts as a failure here, just like a missing body.
            response.body()?.expense ?: if (shouldQueue(response.code())) {
                OfflineMutationQueue.enqueue(context, mutation)
                queuedExpense(request, user, mutation.id)
            } else {
                throw IllegalStateException("Server rejected expense (${response.code()})")
            }
        } catch (error: IOException) {
            OfflineMutationQueue.enqueue(context, mutation)
            queuedExpense(request, user, mutation.id)
        }
    }

    /**
     * Follows the same online-then-queue pattern as createExpense, except that the response body
     * itself is the Trip.
     */
    suspend fun createTrip(context: Context, request: TripCreate, user: User): Trip {
        val mutation = QueuedMutation(
            method = "POST",
            path = "events/",
            jsonBody = gson.toJson(request)
        )
        return try {
            val response = PrinoRiaApi.service.createTrip(request, mutation.id)
            response.body() ?: if (shouldQueue(response.code())) {
                OfflineMutationQueue.enqueue(context, mutation)
                queuedTrip(request, user, mutation.id)
            } else {
                throw IllegalStateException("Server rejected trip (${response.code()})")
            }
        } catch (error: IOException) {
            OfflineMutationQueue.enqueue(context, mutation)
            queuedTrip(request, user, mutation.id)
        }
    }

    /**
     * The queued path embeds eventId so that a later replay targets the same trip's itinerary.
     */
    suspend fun createItinerary(context: Context, request: ItineraryCreate): ItineraryItem {
        val mutation = QueuedMutation(
            method = "POST",
            path = "events/${request.eventId}/itinerary",
            jsonBody = gson.toJson(request)
        )
        return try {
            val response = PrinoRiaApi.service.createItineraryItem(request.eventId, request, mutation.id)
            response.body() ?: if (shouldQueue(response.code())) {
                OfflineMutationQueue.enqueue(context, mutation)
                queuedItinerary(request, mutation.id)
            } else {
                throw IllegalStateException("Server rejected activity (${response.code()})")
            }
        } catch (error: IOException) {
            OfflineMutationQueue.enqueue(context, mutation)
            queuedItinerary(request, mutation.id)
        }
    }

    /**
     * Settlements have no separate builder, so the placeholder is constructed inline in both
     * fallback branches. createdAt is the local time of the failed attempt.
     */
    suspend fun settle(context: Context, request: SettlementCreate): Settlement {
        val mutation = QueuedMutation(
            method = "POST",
            path = "settlements/",
            jsonBody = gson.toJson(request)
        )
        return try {
            val response = PrinoRiaApi.service.recordSettlement(request, mutation.id)
            response.body() ?: if (shouldQueue(response.code())) {
                OfflineMutationQueue.enqueue(context, mutation)
                Settlement(
                    id = "offline-${mutation.id}",
                    eventId = request.eventId,
                    payerId = request.payerId,
                    payeeId = request.payeeId,
                    amount = request.amount,
                    currency = request.currency,
                    createdAt = nowIso()
                )
            } else {
                throw IllegalStateException("Server rejected settlement (${response.code()})")
            }
        } catch (error: IOException) {
            OfflineMutationQueue.enqueue(context, mutation)
            Settlement(
                id = "offline-${mutation.id}",
                eventId = request.eventId,
                payerId = request.payerId,
                payeeId = request.payeeId,
                amount = request.amount,
                currency = request.currency,
                createdAt = nowIso()
            )
        }
    }

    /**
     * Unlike the create calls, no mutation id goes with the online toggle. A QueuedMutation with
     * an empty JSON object body is built only on fallback. The returned item is the input with
     * isCompleted flipped, so the UI reflects the toggle while the PATCH waits in the queue.
     */
    suspend fun toggleItinerary(context: Context, item: ItineraryItem): ItineraryItem {
        return try {
            val response = PrinoRiaApi.service.toggleItineraryItem(item.id)
            response.body() ?: if (shouldQueue(response.code())) {
                OfflineMutationQueue.enqueue(
                    context,
                    QueuedMutation(method = "PATCH", path = "itinerary/${item.id}/toggle", jsonBody = "{}")
                )
                item.copy(isCompleted = !item.isCompleted)
            } else {
                throw IllegalStateException("Server rejected update (${response.code()})")
            }
        } catch (error: IOException) {
            OfflineMutationQueue.enqueue(
                context,
                QueuedMutation(method = "PATCH", path = "itinerary/${item.id}/toggle", jsonBody = "{}")
            )
            item.copy(isCompleted = !item.isCompleted)
        }
    }

    /**
     * The caller supplies both the queue path and the online call. A success or 404 returns
     * normally. A 5xx or IOException queues a DELETE. Any other non-success code, such as 403,
     * throws without queuing.
     */
    suspend fun delete(context: Context, path: String, onlineDelete: suspend () -> Response<Unit>) {
        try {
            val response = onlineDelete()
            // A 404 means the resource is already gone.
            if (!response.isSuccessful && response.code() != 404) {
                if (!shouldQueue(response.code())) {
                    throw IllegalStateException("Server rejected delete (${response.code()})")
                }
                enqueue(context, path)
            }
        } catch (error: IOException) {
            enqueue(context, path)
        }
    }

    /**
     * DELETE mutations carry no body, which is why the pending readers, which require jsonBody,
     * never pick them up.
     */
    private fun enqueue(context: Context, path: String) {
        OfflineMutationQueue.enqueue(context, QueuedMutation(method = "DELETE", path = path))
    }

    /**
     * Rebuilds placeholder expenses for one trip from queued POSTs. The path is trimmed of slashes
     * so that "expenses/" and "/expenses" both match.
     */
    fun pendingExpenses(context: Context, eventId: String, user: User): List<Expense> {
        return OfflineMutationQueue.read(context)
            .filter { it.method == "POST" && it.path.trim('/') == "expenses" && it.jsonBody != null }
            .mapNotNull { mutation ->
                runCatching {
                    val request = gson.fromJson(mutation.jsonBody, ExpenseCreate::class.java)
                    // Entries for other trips return null from runCatching, and mapNotNull
                    // discards them.
                    if (request.eventId != eventId) return@runCatching null
                    Expense(
                        id = "offline-${mutation.id}",
                        eventId = request.eventId,
                        description = request.description,
                        category = request.category,
                        totalAmount = request.totalAmount,
                        localCurrency = request.localCurrency,
                        exchangeRateToHome = request.exchangeRateToHome ?: 1.0,
                        amountInHomeCurrency = request.totalAmount * (request.exchangeRateToHome ?: 1.0),
                        date = request.date ?: nowIso(),
                        createdBy = user.id,
                        creator = user,
                        contributions = request.contributions,
                        lineItems = request.lineItems
                    )
                }.getOrNull()
            }
    }

    /**
     * Returns every queued trip creation regardless of trip, because TripCreate has no eventId to
     * filter on.
     */
    fun pendingTrips(context: Context, user: User): List<Trip> {
        return OfflineMutationQueue.read(context)
            .filter { it.method == "POST" && it.path.trim('/') == "events" && it.jsonBody != null }
            .mapNotNull { mutation ->
                runCatching {
                    val request = gson.fromJson(mutation.jsonBody, TripCreate::class.java)
                    Trip(
                        id = "offline-${mutation.id}",
                        name = request.name,
                        description = request.description,
                        locationName = request.locationName,
                        locationLat = request.locationLat,
                        locationLng = request.locationLng,
                        startDate = request.startDate,
                        endDate = request.endDate,
                        totalBudget = request.totalBudget,
                        homeCurrency = request.homeCurrency,
                        createdById = user.id,
                        createdAt = nowIso(),
                        participants = listOf(
                            TripParticipant(
                                id = "offline-${user.id}",
                                userId = user.id,
                                user = user
                            )
                        )
                    )
                }.getOrNull()
            }
    }

    /**
     * Builds the same shape as pendingTrips, so the object returned at queue time matches the one
     * later rebuilt from the queue, except for createdAt.
     */
    private fun queuedTrip(request: TripCreate, currentUser: User, id: String): Trip =
        Trip(
            id = "offline-$id",
            name = request.name,
            description = request.description,
            locationName = request.locationName,
            locationLat = request.locationLat,
            locationLng = request.locationLng,
            startDate = request.startDate,
            endDate = request.endDate,
            totalBudget = request.totalBudget,
            homeCurrency = request.homeCurrency,
            createdById = currentUser.id,
            createdAt = nowIso(),
            participants = listOf(
                TripParticipant(
                    id = "offline-${currentUser.id}",
                    userId = currentUser.id,
                    user = currentUser
                )
            )
        )

    /**
     * Mirrors the expense construction in pendingExpenses. The home amount is totalAmount times
     * the rate, defaulting to 1.0.
     */
    private fun queuedExpense(request: ExpenseCreate, currentUser: User, id: String): Expense {
        return Expense(
            id = "offline-$id",
            eventId = request.eventId,
            description = request.description,
            category = request.category,
            totalAmount = request.totalAmount,
            localCurrency = request.localCurrency,
            exchangeRateToHome = request.exchangeRateToHome ?: 1.0,
            amountInHomeCurrency = request.totalAmount * (request.exchangeRateToHome ?: 1.0),
            date = request.date ?: nowIso(),
            createdBy = currentUser.id,
            creator = currentUser,
            contributions = request.contributions,
            lineItems = request.lineItems
        )
    }

    /**
     * createdAt is stamped with the local time at which the online attempt fell back to the queue.
     */
    private fun queuedItinerary(request: ItineraryCreate, id: String): ItineraryItem {
        return ItineraryItem(
            id = "offline-$id",
            eventId = request.eventId,
            dayNumber = request.dayNumber,
            title = request.title,
            description = request.description,
            activityTime = request.activityTime,
            location = request.location,
            createdAt = nowIso()
        )
    }
}
