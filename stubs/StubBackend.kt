/*
 * Stand-in for the app's REST backend (stubs/): in memory, on 127.0.0.1, serving the routes of
 * PrinoRiaApiService under /api/ with the app's own model classes as the wire format.
 *
 * Sign-in is a stand-in as well: the real sign-in services are not rebuilt. The first sign-in of an
 * identifier (email or phone) creates that user with that password, and any sign-in hands out a
 * random bearer token. The receipt and itinerary readers are plain text parsers standing in for
 * the AI readers. Every answer is computed from what was stored; nothing is canned.
 */
package com.prinoria.android.stub

import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.prinoria.android.data.model.ActivityActor
import com.prinoria.android.data.model.ActivityItem
import com.prinoria.android.data.model.ActivityResponse
import com.prinoria.android.data.model.BurnRateResponse
import com.prinoria.android.data.model.CategorySpending
import com.prinoria.android.data.model.CompanionRanking
import com.prinoria.android.data.model.Contribution
import com.prinoria.android.data.model.DailySpending
import com.prinoria.android.data.model.DebtSettlementPlan
import com.prinoria.android.data.model.DebtTransaction
import com.prinoria.android.data.model.EventAnalyticsResponse
import com.prinoria.android.data.model.Expense
import com.prinoria.android.data.model.ExpenseCreate
import com.prinoria.android.data.model.ExpenseWithWarningResponse
import com.prinoria.android.data.model.Friend
import com.prinoria.android.data.model.FriendRequestCreate
import com.prinoria.android.data.model.FriendSearchResponse
import com.prinoria.android.data.model.ItineraryAiParseResponse
import com.prinoria.android.data.model.ItineraryCreate
import com.prinoria.android.data.model.ItineraryDayGroup
import com.prinoria.android.data.model.ItineraryItem
import com.prinoria.android.data.model.ItineraryOverviewResponse
import com.prinoria.android.data.model.LoginRequest
import com.prinoria.android.data.model.NostalgiaResponse
import com.prinoria.android.data.model.NostalgiaSummary
import com.prinoria.android.data.model.OverallBalanceResponse
import com.prinoria.android.data.model.ParsedReceiptItem
import com.prinoria.android.data.model.ParsedReceiptResponse
import com.prinoria.android.data.model.ParticipantAddRequest
import com.prinoria.android.data.model.PendingClaimItem
import com.prinoria.android.data.model.PlaceRanking
import com.prinoria.android.data.model.ProfileUpdate
import com.prinoria.android.data.model.Settlement
import com.prinoria.android.data.model.SettlementCreate
import com.prinoria.android.data.model.SharedTripSummary
import com.prinoria.android.data.model.TokenResponse
import com.prinoria.android.data.model.Trip
import com.prinoria.android.data.model.TripCreate
import com.prinoria.android.data.model.TripOutstandingBalance
import com.prinoria.android.data.model.TripParticipant
import com.prinoria.android.data.model.User
import com.prinoria.android.data.model.UserBalanceSummary
import com.prinoria.android.data.model.WhoPaysNextResponse
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class StubBackend(private val port: Int = 0) {

    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val lock = Any()
    private val random = SecureRandom()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private var boundPort = port

    /** Base URL for Retrofit; the port is the bound one once start() has run. */
    val apiRoot: String get() = "http://127.0.0.1:$boundPort/api/"

    /** Binds 127.0.0.1; a restart after stop() rebinds the same port and serves the same data. */
    @Synchronized
    fun start(): StubBackend {
        if (server != null) return this
        val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), boundPort), 0)
        val pool = Executors.newFixedThreadPool(2) { task -> Thread(task, "stub-backend").apply { isDaemon = true } }
        http.executor = pool
        http.createContext("/") { exchange -> handle(exchange) }
        http.start()
        boundPort = http.address.port
        server = http
        executor = pool
        return this
    }

    /** Stops serving; the in-memory data stays for the next start(). */
    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdown()
        server = null
        executor = null
    }

    // ── State, guarded by lock ───────────────────────────────────────────────

    private val users = LinkedHashMap<String, User>()
    private val passwords = HashMap<String, String>()
    private val tokens = HashMap<String, String>()
    private val trips = LinkedHashMap<String, Trip>()
    private val guestInvites = HashMap<String, GuestInvite>()
    private val expenses = LinkedHashMap<String, Expense>()
    private val settlements = LinkedHashMap<String, Settlement>()
    private val itinerary = LinkedHashMap<String, ItineraryItem>()
    private val friendships = ArrayList<Friendship>()
    private val activities = ArrayList<ActivityItem>()
    private val replies = HashMap<String, Reply>()

    /** Who added a guest participant and when, for pending claims. */
    private class GuestInvite(val inviterId: String, val createdAt: String)

    private class Friendship(val id: String, val userA: String, val userB: String)

    private class Reply(val code: Int, val body: String?)

    private class Failure(val code: Int, detail: String) : Exception(detail)

    private class Call(val headers: Headers, val query: Map<String, String>, val body: ByteArray)

    private class Route(val method: String, val pattern: Regex, val handler: (Call, User, List<String>) -> Reply)

    /** Running totals of one participant of a trip, in cents of the trip's home currency. */
    private class Balance(val participant: TripParticipant, val key: String) {
        var paid = 0L
        var owed = 0L
        val net get() = paid - owed
    }

    private class Side(val balance: Balance, var left: Long)

    // ── Routing ──────────────────────────────────────────────────────────────

    private val routes = listOf(
        route("GET", "users/me") { _, me, _ -> ok(me) },
        route("PUT", "users/me") { c, me, _ -> ok(updateProfile(c, me)) },
        route("GET", "users/me/balances") { _, me, _ -> ok(overallBalances(me)) },
        route("GET", "events/pending-claims") { _, me, _ -> ok(pendingClaims(me)) },
        route("POST", "events/pending-claims/*/accept") { _, me, p -> acceptClaims(me, p[0]) },
        route("POST", "friends/request") { c, me, _ -> addFriend(c, me) },
        route("GET", "friends/") { _, me, _ -> ok(friendsOf(me)) },
        route("GET", "friends/search") { c, me, _ -> ok(searchFriend(me, c.query["query"].orEmpty())) },
        route("GET", "activity/") { c, me, _ -> ok(activityOf(me, c.query)) },
        route("GET", "events/") { _, me, _ -> ok(tripsOf(me).map { view(it) }) },
        route("POST", "events/") { c, me, _ -> ok(createTrip(c, me)) },
        route("GET", "events/*") { _, me, p -> ok(view(visibleTrip(me, p[0]))) },
        route("DELETE", "events/*") { _, me, p -> deleteTrip(me, p[0]) },
        route("POST", "events/*/participants") { c, me, p -> ok(addParticipant(c, me, visibleTrip(me, p[0]))) },
        route("GET", "events/*/debts") { _, me, p -> ok(debtPlan(visibleTrip(me, p[0]))) },
        route("GET", "events/*/analytics") { _, me, p -> ok(analytics(visibleTrip(me, p[0]))) },
        route("GET", "events/*/who-pays-next") { _, me, p -> ok(whoPaysNext(visibleTrip(me, p[0]))) },
        route("GET", "events/*/itinerary") { _, me, p -> ok(itineraryOverview(visibleTrip(me, p[0]))) },
        route("POST", "events/*/itinerary") { c, me, p -> ok(addItineraryItem(c, me, visibleTrip(me, p[0]))) },
        route("POST", "events/*/itinerary/upload-pdf") { c, me, p -> ok(readItineraryPdf(c, me, visibleTrip(me, p[0]))) },
        route("PATCH", "itinerary/*/toggle") { _, me, p -> ok(toggleItineraryItem(me, p[0])) },
        route("GET", "expenses/event/*") { _, me, p -> ok(expensesOf(visibleTrip(me, p[0]).id).map { view(it) }) },
        route("POST", "expenses/") { c, me, _ -> ok(createExpense(c, me)) },
        route("POST", "expenses/scan-receipt") { c, me, _ -> ok(scanReceipt(c, me)) },
        route("DELETE", "expenses/*") { _, me, p -> deleteExpense(me, p[0]) },
        route("POST", "settlements/") { c, me, _ -> ok(recordSettlement(c, me)) },
        route("GET", "nostalgia/") { _, me, _ -> ok(nostalgia(me)) },
    )

    /** In a path, '*' stands for one segment, handed to the handler in order. */
    private fun route(method: String, path: String, handler: (Call, User, List<String>) -> Reply) =
        Route(method, Regex(path.split("*").joinToString("([^/]+)") { Regex.escape(it) }), handler)

    private fun handle(exchange: HttpExchange) {
        try {
            val reply = try {
                val body = exchange.requestBody.readBytes()
                synchronized(lock) { dispatch(exchange, body) }
            } catch (e: Exception) {
                problem(500, "Stub failure: ${e.message}")
            }
            val bytes = reply.body?.toByteArray(Charsets.UTF_8)
            if (bytes == null) {
                exchange.sendResponseHeaders(reply.code, -1)
            } else {
                exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
                exchange.sendResponseHeaders(reply.code, bytes.size.toLong())
                exchange.responseBody.write(bytes)
            }
        } finally {
            exchange.close()
        }
    }

    private fun dispatch(exchange: HttpExchange, body: ByteArray): Reply {
        val method = exchange.requestMethod.uppercase()
        val fullPath = exchange.requestURI.path.orEmpty()
        if (!fullPath.startsWith("/api/")) return problem(404, "Not found")
        val path = fullPath.removePrefix("/api/")
        val call = Call(exchange.requestHeaders, parseQuery(exchange.requestURI.rawQuery), body)
        if (method == "POST" && path == "auth/login") return answer { ok(login(call)) }
        for (route in routes) {
            if (route.method != method) continue
            val match = route.pattern.matchEntire(path) ?: continue
            val me = signedInUser(call) ?: return problem(401, "Not authenticated")
            val key = call.headers.getFirst("Idempotency-Key")?.trim()
                ?.takeIf { method == "POST" && it.isNotEmpty() }
                ?.let { "${me.id} $it" }
            key?.let { replies[it] }?.let { return it }
            val reply = answer { route.handler(call, me, match.groupValues.drop(1)) }
            if (key != null) replies[key] = reply
            return reply
        }
        return problem(404, "Not found")
    }

    private fun answer(handler: () -> Reply): Reply = try {
        handler()
    } catch (e: Failure) {
        problem(e.code, e.message.orEmpty())
    } catch (e: JsonParseException) {
        problem(400, "Malformed JSON body")
    } catch (e: NullPointerException) {
        problem(400, "A required field is missing")
    }

    private fun signedInUser(call: Call): User? {
        val header = call.headers.getFirst("Authorization") ?: return null
        if (!header.startsWith("Bearer ", ignoreCase = true)) return null
        return tokens[header.substring(7).trim()]?.let { users[it] }
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            decode(pair.substringBefore('=')) to decode(pair.substringAfter('=', ""))
        }

    private fun decode(text: String): String =
        runCatching { URLDecoder.decode(text, Charsets.UTF_8) }.getOrDefault(text)

    private inline fun <reified T> Call.parse(): T =
        gson.fromJson(String(body, Charsets.UTF_8), T::class.java) ?: fail(400, "A request body is required")

    private fun ok(value: Any): Reply = Reply(200, gson.toJson(value))

    private fun noContent(): Reply = Reply(204, null)

    private fun problem(code: Int, detail: String): Reply = Reply(code, gson.toJson(mapOf("detail" to detail)))

    private fun fail(code: Int, detail: String): Nothing = throw Failure(code, detail)

    // ── Auth and profile ─────────────────────────────────────────────────────

    private fun login(call: Call): TokenResponse {
        val req = call.parse<LoginRequest>()
        val identifier = given(req.identifier, "").trim()
        val password = given(req.password, "")
        if (identifier.isEmpty() || password.isEmpty()) fail(400, "Identifier and password are required")
        val user = users.values.firstOrNull { it.email.equals(identifier, ignoreCase = true) || it.phone == identifier }
            ?: newUser(identifier, password)
        if (passwords[user.id] != password) fail(401, "Incorrect identifier or password")
        val token = ByteArray(24).also { random.nextBytes(it) }
            .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
        tokens[token] = user.id
        return TokenResponse(accessToken = token, user = user)
    }

    private fun newUser(identifier: String, password: String): User {
        val isEmail = '@' in identifier
        val user = User(
            id = newId(),
            name = if (isEmail) identifier.substringBefore('@').ifBlank { identifier } else identifier,
            email = identifier.takeIf { isEmail },
            phone = identifier.takeUnless { isEmail },
            homeCurrency = "INR",
            isRegistered = true,
            createdAt = now(),
        )
        users[user.id] = user
        passwords[user.id] = password
        return user
    }

    private fun updateProfile(call: Call, me: User): User {
        val req = call.parse<ProfileUpdate>()
        val name = given(req.name, me.name).trim()
        val email = req.email.clean()
        val phone = req.phone.clean()
        if (name.isEmpty()) fail(400, "Name must not be blank")
        if (email != null && users.values.any { it.id != me.id && it.email.equals(email, ignoreCase = true) }) {
            fail(400, "That email belongs to another account")
        }
        if (phone != null && users.values.any { it.id != me.id && it.phone == phone }) {
            fail(400, "That phone belongs to another account")
        }
        val updated = me.copy(
            name = name,
            email = email ?: me.email,
            phone = phone ?: me.phone,
            discoverableByPhone = req.discoverableByPhone ?: me.discoverableByPhone,
        )
        users[me.id] = updated
        return updated
    }

    private fun overallBalances(me: User) = OverallBalanceResponse(
        balances = tripsOf(me).map { trip ->
            val net = balancesOf(trip).firstOrNull { it.participant.userId == me.id }?.net ?: 0L
            TripOutstandingBalance(
                currency = trip.homeCurrency,
                youOwe = money(maxOf(0L, -net)),
                owedToYou = money(maxOf(0L, net)),
                eventId = trip.id,
                eventName = trip.name,
            )
        },
    )

    // ── Trips and participants ───────────────────────────────────────────────

    private fun isMember(trip: Trip, user: User) = trip.participants.any { it.userId == user.id }

    private fun tripsOf(me: User): List<Trip> =
        trips.values.filter { isMember(it, me) }.reversed().sortedByDescending { it.createdAt }

    private fun visibleTrip(me: User, id: String): Trip =
        trips[id]?.takeIf { isMember(it, me) } ?: fail(404, "Trip not found")

    private fun createTrip(call: Call, me: User): Trip {
        val req = call.parse<TripCreate>()
        val name = given(req.name, "").trim()
        if (name.isEmpty()) fail(400, "Trip name is required")
        val start = parseDate(req.startDate, "start_date")
        val end = parseDate(req.endDate, "end_date")
        if (end.isBefore(start)) fail(400, "end_date must not be before start_date")
        if ((req.totalBudget ?: 0.0) < 0) fail(400, "total_budget must not be negative")
        val trip = Trip(
            id = newId(),
            name = name,
            description = req.description,
            locationName = given(req.locationName, "").trim(),
            locationLat = req.locationLat,
            locationLng = req.locationLng,
            startDate = start.toString(),
            endDate = end.toString(),
            totalBudget = req.totalBudget,
            homeCurrency = given(req.homeCurrency, "INR"),
            createdById = me.id,
            createdAt = now(),
            participants = listOf(TripParticipant(id = newId(), userId = me.id)),
        )
        trips[trip.id] = trip
        record(me, trip, "trip_created", "created a trip", trip.name)
        return view(trip)
    }

    private fun deleteTrip(me: User, id: String): Reply {
        val trip = trips[id] ?: fail(404, "Trip not found")
        if (trip.createdById != me.id) fail(403, "Only the trip's creator can delete it")
        trips.remove(id)
        expenses.values.removeAll { it.eventId == id }
        settlements.values.removeAll { it.eventId == id }
        itinerary.values.removeAll { it.eventId == id }
        trip.participants.forEach { guestInvites.remove(it.id) }
        activities.removeAll { it.eventId == id }
        return noContent()
    }

    private fun addParticipant(call: Call, me: User, trip: Trip): Trip {
        val req = call.parse<ParticipantAddRequest>()
        val userId = req.userId.clean()
        val email = req.email.clean()
        val phone = req.phone.clean()
        val name = req.name.clean()
        if (userId == null && email == null && phone == null && name == null) {
            fail(400, "Give a user id, email, phone or name")
        }
        val known = userId?.let { users[it] }
            ?: email?.let { e -> users.values.firstOrNull { it.email.equals(e, ignoreCase = true) } }
            ?: phone?.let { p -> users.values.firstOrNull { it.phone == p } }
        val participant = if (known != null) {
            if (isMember(trip, known)) fail(400, "${known.name} is already in this trip")
            TripParticipant(id = newId(), userId = known.id)
        } else {
            if (email == null && phone == null && name == null) fail(404, "User not found")
            val contact = phone ?: email
            if (contact != null && trip.participants.any { it.isGuest && it.guestPhone.equals(contact, ignoreCase = true) }) {
                fail(400, "$contact is already in this trip")
            }
            TripParticipant(
                id = newId(),
                isGuest = true,
                guestName = name ?: email ?: phone,
                guestPhone = contact,
                claimStatus = "PENDING",
            ).also { guestInvites[it.id] = GuestInvite(me.id, now()) }
        }
        val updated = trip.copy(participants = trip.participants + participant)
        trips[trip.id] = updated
        record(me, updated, "participant_added", "added a participant", view(participant).displayName)
        return view(updated)
    }

    private fun pendingGuests(me: User): List<Pair<Trip, TripParticipant>> =
        trips.values.filter { !isMember(it, me) }.flatMap { trip ->
            trip.participants
                .filter { it.isGuest && it.claimStatus == "PENDING" && it.id in guestInvites }
                .filter { isContactOf(it.guestPhone, me) }
                .map { trip to it }
        }

    /** A guest's contact is the phone or email they were added with; emails match in any case. */
    private fun isContactOf(contact: String?, user: User) =
        contact != null && (contact == user.phone || contact.equals(user.email, ignoreCase = true))

    private fun pendingClaims(me: User): List<PendingClaimItem> =
        pendingGuests(me).groupBy { (_, guest) -> guestInvites.getValue(guest.id).inviterId }.map { (inviterId, guests) ->
            PendingClaimItem(
                inviterId = inviterId,
                invitedByName = users[inviterId]?.name ?: "Someone",
                createdAt = guests.minOf { (_, guest) -> guestInvites.getValue(guest.id).createdAt },
                tripCount = guests.map { (trip, _) -> trip.id }.distinct().size,
            )
        }

    private fun acceptClaims(me: User, inviterId: String): Reply {
        val claims = pendingGuests(me).filter { (_, guest) -> guestInvites[guest.id]?.inviterId == inviterId }
        if (claims.isEmpty()) fail(404, "No pending claims from that inviter")
        claims.distinctBy { (trip, _) -> trip.id }.forEach { (trip, guest) ->
            val current = trips.getValue(trip.id)
            val claimed = guest.copy(userId = me.id, isGuest = false, claimStatus = "ACTIVE")
            trips[trip.id] = current.copy(participants = current.participants.map { if (it.id == guest.id) claimed else it })
            guestInvites.remove(guest.id)
        }
        return ok(emptyMap<String, String>())
    }

    // ── Expenses, receipts and settlements ───────────────────────────────────

    private fun expensesOf(tripId: String): List<Expense> =
        expenses.values.filter { it.eventId == tripId }.reversed().sortedByDescending { it.date }

    private fun spentOn(tripId: String): Double =
        round2(expenses.values.filter { it.eventId == tripId }.sumOf { it.amountInHomeCurrency })

    private fun createExpense(call: Call, me: User): ExpenseWithWarningResponse {
        val req = call.parse<ExpenseCreate>()
        val trip = visibleTrip(me, given(req.eventId, ""))
        val description = given(req.description, "").trim()
        val currency = given(req.localCurrency, trip.homeCurrency)
        val requested = given(req.contributions, emptyList())
        if (description.isEmpty()) fail(400, "Description is required")
        if (req.totalAmount <= 0) fail(400, "Amount must be greater than zero")
        if (requested.any { it.amountPaid < 0 || it.amountOwed < 0 }) fail(400, "Contribution amounts must not be negative")
        if (requested.sumOf { cents(it.amountOwed) } != cents(req.totalAmount)) {
            fail(400, String.format(Locale.US, "Split amounts must total %.2f %s.", req.totalAmount, currency))
        }
        val id = newId()
        val contributions = requested.map { c ->
            val participant = participantOf(trip, c.userId) ?: fail(400, "Not a participant of this trip: ${c.userId}")
            Contribution(id = newId(), expenseId = id, userId = memberKey(participant), amountPaid = c.amountPaid, amountOwed = c.amountOwed)
        }
        val payer = contributions.filter { it.amountPaid > 0 }.maxByOrNull { it.amountPaid }
        val rate = req.exchangeRateToHome?.takeIf { it > 0 } ?: 1.0
        val expense = Expense(
            id = id,
            eventId = trip.id,
            description = description,
            category = given(req.category, "Food"),
            totalAmount = req.totalAmount,
            localCurrency = currency,
            exchangeRateToHome = rate,
            amountInHomeCurrency = round2(req.totalAmount * rate),
            date = req.date.clean() ?: now(),
            createdBy = payer?.userId ?: me.id,
            contributions = contributions,
            lineItems = given(req.lineItems, emptyList()).map { it.copy(id = it.id ?: newId()) },
        )
        expenses[id] = expense
        record(me, trip, "expense_added", "added an expense", description, expense.amountInHomeCurrency, trip.homeCurrency)
        return withBudgetCheck(trip, view(expense))
    }

    private fun withBudgetCheck(trip: Trip, expense: Expense): ExpenseWithWarningResponse {
        val budget = trip.totalBudget?.takeIf { it > 0 } ?: return ExpenseWithWarningResponse(expense)
        val spent = spentOn(trip.id)
        val percent = spent / budget * 100
        val message = when {
            percent > 100 -> String.format(Locale.US, "Budget exceeded: %.2f of %.2f %s spent.", spent, budget, trip.homeCurrency)
            percent >= 80 -> String.format(Locale.US, "%.0f%% of the budget used: %.2f of %.2f %s spent.", percent, spent, budget, trip.homeCurrency)
            else -> null
        }
        return ExpenseWithWarningResponse(expense, budgetWarning = percent >= 80, budgetExceeded = percent > 100, warningMessage = message)
    }

    private fun deleteExpense(me: User, id: String): Reply {
        val expense = expenses[id] ?: fail(404, "Expense not found")
        val trip = trips[expense.eventId]?.takeIf { isMember(it, me) } ?: fail(404, "Expense not found")
        expenses.remove(id)
        record(me, trip, "expense_deleted", "deleted an expense", expense.description, expense.amountInHomeCurrency, trip.homeCurrency)
        return noContent()
    }

    private fun scanReceipt(call: Call, me: User): ParsedReceiptResponse {
        val file = filePart(call) ?: fail(400, "A file part named \"file\" is required")
        var merchant: String? = null
        val items = ArrayList<ParsedReceiptItem>()
        for (line in String(file, Charsets.UTF_8).lines().map { it.trim() }.filter { it.isNotEmpty() }) {
            val tokens = line.split(Regex("\\s+"))
            val price = tokens.last().toDoubleOrNull()?.takeIf { it.isFinite() }
            when {
                price != null && tokens.size > 1 -> items += ParsedReceiptItem(itemName = tokens.dropLast(1).joinToString(" "), price = round2(price))
                price == null && merchant == null -> merchant = line
            }
        }
        if (items.isEmpty()) fail(422, "No priced lines were found on the receipt")
        return ParsedReceiptResponse(
            merchantName = merchant,
            total = round2(items.sumOf { it.price }),
            suggestedCurrency = me.homeCurrency,
            items = items,
        )
    }

    private fun recordSettlement(call: Call, me: User): Settlement {
        val req = call.parse<SettlementCreate>()
        val trip = visibleTrip(me, given(req.eventId, ""))
        val payer = participantOf(trip, req.payerId) ?: fail(400, "The payer is not in this trip")
        val payee = participantOf(trip, req.payeeId) ?: fail(400, "The payee is not in this trip")
        if (payer.id == payee.id) fail(400, "Payer and payee must be different people")
        if (req.amount <= 0) fail(400, "Amount must be greater than zero")
        val settlement = Settlement(
            id = newId(),
            eventId = trip.id,
            payerId = memberKey(payer),
            payeeId = memberKey(payee),
            amount = round2(req.amount),
            currency = trip.homeCurrency,
            status = "COMPLETED",
            createdAt = now(),
        )
        settlements[settlement.id] = settlement
        val detail = "${view(payer).displayName} paid ${view(payee).displayName}"
        record(me, trip, "settlement_recorded", "recorded a settlement", detail, settlement.amount, settlement.currency)
        return view(settlement)
    }

    // ── Balances and analytics ───────────────────────────────────────────────

    /** A contribution or settlement may name a participant by participant id or by user id. */
    private fun participantOf(trip: Trip, key: String?): TripParticipant? =
        trip.participants.firstOrNull { key != null && (it.id == key || it.userId == key) }

    /** The id a participant goes by on the wire: the user id, or the participant id for a guest. */
    private fun memberKey(participant: TripParticipant): String = participant.userId ?: participant.id

    private fun balancesOf(trip: Trip): List<Balance> {
        val rows = trip.participants.map { Balance(it, memberKey(it)) }
        fun row(key: String?) = participantOf(trip, key)?.let { p -> rows.first { it.participant.id == p.id } }
        for (expense in expenses.values.filter { it.eventId == trip.id }) {
            for (c in expense.contributions) {
                val balance = row(c.userId) ?: continue
                balance.paid += cents(c.amountPaid * expense.exchangeRateToHome)
                balance.owed += cents(c.amountOwed * expense.exchangeRateToHome)
            }
        }
        for (settlement in settlements.values.filter { it.eventId == trip.id }) {
            row(settlement.payerId)?.let { it.paid += cents(settlement.amount) }
            row(settlement.payeeId)?.let { it.owed += cents(settlement.amount) }
        }
        return rows
    }

    private fun summaries(trip: Trip, rows: List<Balance>): List<UserBalanceSummary> = rows.map {
        val participant = view(it.participant)
        UserBalanceSummary(
            userId = it.key,
            name = participant.displayName,
            email = participant.user?.email,
            avatarUrl = participant.user?.avatarUrl,
            totalPaid = money(it.paid),
            totalOwed = money(it.owed),
            netBalance = money(it.net),
            currency = trip.homeCurrency,
        )
    }

    private fun debtPlan(trip: Trip): DebtSettlementPlan {
        val rows = balancesOf(trip)
        val debtors = rows.filter { it.net < 0 }.map { Side(it, -it.net) }
        val creditors = rows.filter { it.net > 0 }.map { Side(it, it.net) }
        val transactions = ArrayList<DebtTransaction>()
        while (true) {
            val debtor = debtors.filter { it.left > 0 }.maxByOrNull { it.left } ?: break
            val creditor = creditors.filter { it.left > 0 }.maxByOrNull { it.left } ?: break
            val amount = minOf(debtor.left, creditor.left)
            debtor.left -= amount
            creditor.left -= amount
            transactions += DebtTransaction(
                debtorId = debtor.balance.key,
                debtorName = view(debtor.balance.participant).displayName,
                creditorId = creditor.balance.key,
                creditorName = view(creditor.balance.participant).displayName,
                amount = money(amount),
                currency = trip.homeCurrency,
            )
        }
        return DebtSettlementPlan(
            eventId = trip.id,
            currency = trip.homeCurrency,
            totalGroupSpending = spentOn(trip.id),
            balances = summaries(trip, rows),
            transactions = transactions,
        )
    }

    private fun whoPaysNext(trip: Trip): WhoPaysNextResponse {
        val rows = balancesOf(trip)
        val next = rows.filter { it.participant.userId != null }.minByOrNull { it.net }
            ?: fail(404, "This trip has no registered participant")
        val name = view(next.participant).displayName
        return WhoPaysNextResponse(
            eventId = trip.id,
            recommendedUserId = next.key,
            recommendedUserName = name,
            currentNetBalance = money(next.net),
            currency = trip.homeCurrency,
            reason = String.format(Locale.US, "%s has the lowest balance (%.2f %s)", name, money(next.net), trip.homeCurrency),
            allBalances = summaries(trip, rows),
        )
    }

    private fun analytics(trip: Trip): EventAnalyticsResponse {
        val tripExpenses = expenses.values.filter { it.eventId == trip.id }
        val spent = spentOn(trip.id)
        val budget = trip.totalBudget?.takeIf { it > 0 }
        val percentUsed = budget?.let { round2(spent / it * 100) } ?: 0.0
        val categories = tripExpenses.groupBy { it.category }.map { (category, list) ->
            val amount = round2(list.sumOf { it.amountInHomeCurrency })
            CategorySpending(category, amount, if (spent > 0) round2(amount / spent * 100) else 0.0, trip.homeCurrency)
        }.sortedWith(compareByDescending<CategorySpending> { it.amount }.thenBy { it.category })
        val daily = tripExpenses.groupBy { it.date.take(10) }.toSortedMap().map { (day, list) ->
            DailySpending(day, round2(list.sumOf { it.amountInHomeCurrency }))
        }
        val paidCents = trip.participants.map { p ->
            p to tripExpenses.sumOf { e ->
                e.contributions.filter { participantOf(trip, it.userId)?.id == p.id }.sumOf { cents(it.amountPaid * e.exchangeRateToHome) }
            }
        }
        val topSpender = paidCents.filter { it.second > 0 }.maxByOrNull { it.second }?.let { view(it.first).displayName }

        val start = LocalDate.parse(trip.startDate)
        val tripDays = (ChronoUnit.DAYS.between(start, LocalDate.parse(trip.endDate)) + 1).toInt().coerceAtLeast(1)
        val today = LocalDate.now(ZoneOffset.UTC)
        var elapsed = ChronoUnit.DAYS.between(start, today).coerceIn(0L, tripDays.toLong()).toInt()
        if (!today.isBefore(start)) elapsed = elapsed.coerceAtLeast(1)
        val dailyRate = round2(spent / maxOf(1, elapsed))
        val projected = round2(spent / maxOf(1, elapsed) * tripDays)
        val burningFast = budget != null && projected > budget
        val burnRate = BurnRateResponse(
            eventId = trip.id,
            totalBudget = trip.totalBudget,
            totalSpent = spent,
            remainingBudget = trip.totalBudget?.let { round2(it - spent) },
            budgetPercentage = percentUsed,
            currency = trip.homeCurrency,
            tripDays = tripDays,
            daysElapsed = elapsed,
            daysRemaining = tripDays - elapsed,
            dailyBurnRate = dailyRate,
            isBurningFast = burningFast,
            burnRateWarning = if (burningFast) {
                String.format(
                    Locale.US, "At this pace you will spend %.2f %s of the %.2f %s budget.",
                    projected, trip.homeCurrency, budget ?: 0.0, trip.homeCurrency,
                )
            } else {
                null
            },
        )
        return EventAnalyticsResponse(
            eventId = trip.id,
            totalSpent = spent,
            currency = trip.homeCurrency,
            totalBudget = trip.totalBudget,
            budgetUsedPercentage = percentUsed,
            categories = categories,
            dailySpending = daily,
            topSpenderName = topSpender,
            topCategory = categories.firstOrNull()?.category,
            burnRate = burnRate,
        )
    }

    // ── Itinerary ────────────────────────────────────────────────────────────

    private fun itineraryOverview(trip: Trip): ItineraryOverviewResponse {
        val items = itinerary.values.filter { it.eventId == trip.id }
        val start = LocalDate.parse(trip.startDate)
        val days = items.groupBy { it.dayNumber }.toSortedMap().map { (day, dayItems) ->
            ItineraryDayGroup(
                dayNumber = day,
                date = start.plusDays(day - 1L).toString(),
                items = dayItems.sortedWith(compareBy(nullsLast<String>()) { it.activityTime }),
            )
        }
        val completed = items.count { it.isCompleted }
        return ItineraryOverviewResponse(
            eventId = trip.id,
            totalItems = items.size,
            completedItems = completed,
            progressPercentage = if (items.isEmpty()) 0.0 else round2(completed * 100.0 / items.size),
            days = days,
        )
    }

    private fun addItineraryItem(call: Call, me: User, trip: Trip): ItineraryItem {
        val req = call.parse<ItineraryCreate>()
        val title = given(req.title, "").trim()
        if (title.isEmpty()) fail(400, "Title is required")
        val item = ItineraryItem(
            id = newId(),
            eventId = trip.id,
            dayNumber = req.dayNumber.coerceAtLeast(1),
            title = title,
            description = req.description,
            activityTime = req.activityTime.clean(),
            location = req.location.clean(),
            createdAt = now(),
        )
        itinerary[item.id] = item
        record(me, trip, "activity_added", "added an activity", title)
        return item
    }

    private fun toggleItineraryItem(me: User, id: String): ItineraryItem {
        val item = itinerary[id]?.takeIf { trips[it.eventId]?.let { trip -> isMember(trip, me) } == true }
            ?: fail(404, "Itinerary item not found")
        val toggled = if (item.isCompleted) {
            item.copy(isCompleted = false, completedBy = null, completedAt = null)
        } else {
            item.copy(isCompleted = true, completedBy = me.id, completedAt = now())
        }
        itinerary[id] = toggled
        return toggled
    }

    private fun readItineraryPdf(call: Call, me: User, trip: Trip): ItineraryAiParseResponse {
        val file = filePart(call) ?: fail(400, "A file part named \"file\" is required")
        val text = try {
            Loader.loadPDF(file).use { PDFTextStripper().getText(it) }
        } catch (e: Exception) {
            fail(400, "The file is not a readable PDF")
        }
        val pattern = Regex("""^\s*Day\s+(\d{1,3})\s+(\d{1,2}):(\d{2})\s+(.+?)\s*$""", RegexOption.IGNORE_CASE)
        val items = text.lines().mapNotNull { pattern.matchEntire(it) }.map { match ->
            val (day, hour, minute, title) = match.destructured
            ItineraryItem(
                id = newId(),
                eventId = trip.id,
                dayNumber = day.toInt().coerceAtLeast(1),
                title = title,
                activityTime = "${hour.padStart(2, '0')}:$minute",
                createdAt = now(),
            )
        }
        items.forEach {
            itinerary[it.id] = it
            record(me, trip, "activity_added", "added an activity", it.title)
        }
        val message = if (items.isEmpty()) {
            "No lines of the form \"Day N HH:MM title\" were found in the PDF."
        } else {
            "Added ${items.size} itinerary items from the PDF."
        }
        return ItineraryAiParseResponse(message = message, itemsAdded = items.size, items = items)
    }

    // ── Nostalgia, friends and activity ──────────────────────────────────────

    private fun nostalgia(me: User): NostalgiaResponse {
        val mine = tripsOf(me).sortedByDescending { it.startDate }
        fun summary(trip: Trip) = SharedTripSummary(eventId = trip.id, name = trip.name, startDate = trip.startDate)
        val companions = mine
            .flatMap { trip -> trip.participants.mapNotNull { it.userId }.filter { it != me.id }.distinct().map { it to trip } }
            .groupBy({ it.first }, { it.second })
            .mapNotNull { (userId, shared) -> users[userId]?.let { it to shared } }
            .sortedWith(compareByDescending<Pair<User, List<Trip>>> { it.second.size }.thenBy { it.first.name })
            .mapIndexed { index, (user, shared) ->
                CompanionRanking(
                    rank = index + 1,
                    userId = user.id,
                    name = user.name,
                    avatarUrl = user.avatarUrl,
                    tripCount = shared.size,
                    sharedTrips = shared.map { summary(it) },
                )
            }
        val places = mine.filter { it.locationName.isNotBlank() }.groupBy { it.locationName.trim() }.toList()
            .sortedWith(compareByDescending<Pair<String, List<Trip>>> { it.second.size }.thenBy { it.first })
            .mapIndexed { index, (place, visits) ->
                PlaceRanking(rank = index + 1, destination = place, visitCount = visits.size, trips = visits.map { summary(it) })
            }
        return NostalgiaResponse(
            summary = NostalgiaSummary(totalTrips = mine.size, totalPlaces = places.size),
            topCompanions = companions,
            topPlaces = places,
        )
    }

    private fun areFriends(a: String, b: String) =
        friendships.any { (it.userA == a && it.userB == b) || (it.userA == b && it.userB == a) }

    private fun searchFriend(me: User, query: String): FriendSearchResponse {
        val q = query.trim()
        val found = users.values.takeIf { q.isNotEmpty() }?.firstOrNull {
            it.email.equals(q, ignoreCase = true) || (it.phone == q && (it.discoverableByPhone || it.id == me.id))
        } ?: return FriendSearchResponse(found = false, isRegistered = false, canInviteAsGuest = true)
        val isSelf = found.id == me.id
        return FriendSearchResponse(
            found = true,
            isRegistered = true,
            userId = found.id,
            name = found.name,
            phone = found.phone?.takeIf { found.discoverableByPhone || isSelf },
            avatarUrl = found.avatarUrl,
            friendshipStatus = "ACCEPTED".takeIf { areFriends(me.id, found.id) },
            isSelf = isSelf,
        )
    }

    private fun addFriend(call: Call, me: User): Reply {
        val req = call.parse<FriendRequestCreate>()
        val other = users[given(req.friendUserId, "")] ?: fail(404, "User not found")
        if (other.id == me.id) fail(400, "You cannot add yourself as a friend")
        if (!areFriends(me.id, other.id)) friendships += Friendship(newId(), me.id, other.id)
        return ok(emptyMap<String, String>())
    }

    private fun friendsOf(me: User): List<Friend> =
        friendships.filter { it.userA == me.id || it.userB == me.id }.mapNotNull { friendship ->
            val other = users[if (friendship.userA == me.id) friendship.userB else friendship.userA] ?: return@mapNotNull null
            Friend(
                id = friendship.id,
                friendUserId = other.id,
                name = other.name,
                phone = other.phone,
                email = other.email,
                avatarUrl = other.avatarUrl,
                isRegistered = true,
                status = "ACCEPTED",
                commonEventsCount = trips.values.count { isMember(it, me) && isMember(it, other) },
            )
        }.sortedBy { it.name }

    private fun record(
        actor: User,
        trip: Trip,
        type: String,
        title: String,
        detail: String,
        amount: Double? = null,
        currency: String? = null,
    ) {
        activities += ActivityItem(
            id = newId(),
            actor = ActivityActor(id = actor.id, name = actor.name),
            type = type,
            title = title,
            detail = detail,
            eventId = trip.id,
            eventName = trip.name,
            timestamp = now(),
            amount = amount,
            currency = currency,
        )
    }

    private fun activityOf(me: User, query: Map<String, String>): ActivityResponse {
        val limit = (query["page_size"]?.toIntOrNull() ?: 30).coerceAtLeast(0)
        val eventId = query["event_id"].clean()
        val mine = tripsOf(me).map { it.id }.toSet()
        val items = activities.reversed()
            .filter { it.eventId in mine && (eventId == null || it.eventId == eventId) }
            .sortedByDescending { it.timestamp }
        val page = items.take(limit).map { item ->
            val actor = item.actor
            val current = actor?.id?.let { users[it] }
            if (actor != null && current != null) item.copy(actor = actor.copy(name = current.name)) else item
        }
        return ActivityResponse(activities = page, totalCount = items.size)
    }

    // ── Views: embedded users are filled from the current users on the way out ──

    private fun view(participant: TripParticipant): TripParticipant =
        participant.copy(user = participant.userId?.let { users[it] })

    private fun view(trip: Trip): Trip = trip.copy(participants = trip.participants.map { view(it) })

    private fun view(expense: Expense): Expense {
        val trip = trips.getValue(expense.eventId)
        fun key(id: String) = participantOf(trip, id)?.let { memberKey(it) } ?: id
        fun user(id: String) = participantOf(trip, id)?.userId?.let { users[it] }
        return expense.copy(
            createdBy = key(expense.createdBy),
            creator = user(expense.createdBy),
            contributions = expense.contributions.map { it.copy(userId = key(it.userId), user = user(it.userId)) },
        )
    }

    private fun view(settlement: Settlement): Settlement {
        val trip = trips.getValue(settlement.eventId)
        fun key(id: String) = participantOf(trip, id)?.let { memberKey(it) } ?: id
        fun user(id: String) = participantOf(trip, id)?.userId?.let { users[it] }
        return settlement.copy(
            payerId = key(settlement.payerId),
            payeeId = key(settlement.payeeId),
            payer = user(settlement.payerId),
            payee = user(settlement.payeeId),
        )
    }

    // ── Multipart ────────────────────────────────────────────────────────────

    /** The bytes of the multipart/form-data part named "file", or null when there is none. */
    private fun filePart(call: Call): ByteArray? {
        val type = call.headers.getFirst("Content-Type") ?: return null
        val boundary = Regex("""boundary="?([^";]+)"?""").find(type)?.groupValues?.get(1) ?: return null
        val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        val headerEnd = "\r\n\r\n".toByteArray(Charsets.ISO_8859_1)
        val isFile = Regex("""(?i)content-disposition:[^\r\n]*[;\s]name="file"""")
        val body = call.body
        var at = indexOf(body, delimiter, 0)
        while (at >= 0) {
            val partStart = at + delimiter.size
            val next = indexOf(body, delimiter, partStart)
            if (next < 0) return null
            val headersEnd = indexOf(body, headerEnd, partStart)
            if (headersEnd in partStart until next) {
                val headers = String(body, partStart, headersEnd - partStart, Charsets.ISO_8859_1)
                if (isFile.containsMatchIn(headers)) {
                    val contentStart = headersEnd + headerEnd.size
                    val endsWithCrlf = next - 2 >= contentStart && body[next - 2] == '\r'.code.toByte() && body[next - 1] == '\n'.code.toByte()
                    return body.copyOfRange(contentStart, if (endsWithCrlf) next - 2 else next)
                }
            }
            at = next
        }
        return null
    }

    private fun indexOf(data: ByteArray, target: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - target.size) {
            for (j in target.indices) if (data[i + j] != target[j]) continue@outer
            return i
        }
        return -1
    }

    // ── Small helpers ────────────────────────────────────────────────────────

    /** Gson leaves absent fields null even where the Kotlin type says otherwise; this restores a fallback. */
    private fun <T : Any> given(value: T?, fallback: T): T = value ?: fallback

    private fun String?.clean(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

    private fun parseDate(text: String?, field: String): LocalDate =
        text.clean()?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }
            ?: fail(400, "$field must be a date like 2025-01-31")

    private fun newId(): String = UUID.randomUUID().toString()

    private fun now(): String = timestampFormat.format(Instant.now())

    private fun cents(amount: Double): Long = Math.round(amount * 100)

    private fun money(cents: Long): Double = cents / 100.0

    private fun round2(amount: Double): Double = money(cents(amount))

    private companion object {
        val timestampFormat: DateTimeFormatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC)
    }
}
