/*
 * Declares the app's HTTP API as a Retrofit interface in which each suspend method maps to one
 * relative endpoint, so the base URL configured for it must end with a slash for these paths to
 * resolve beneath it. Every method returns a Retrofit Response: non-2xx statuses come back as
 * values rather than exceptions, so callers check isSuccessful before reading the body, though
 * network failures still throw. Server "events" are modelled on the client as Trip objects.
 * Creating trips, expenses, settlements and itinerary items sends an Idempotency-Key header so a
 * retried request can carry the same key as its first attempt.
 */
package com.prinoria.android.data.api

import com.prinoria.android.data.model.ActivityResponse
import com.prinoria.android.data.model.DebtSettlementPlan
import com.prinoria.android.data.model.EventAnalyticsResponse
import com.prinoria.android.data.model.Expense
import com.prinoria.android.data.model.ExpenseCreate
import com.prinoria.android.data.model.ExpenseWithWarningResponse
import com.prinoria.android.data.model.Friend
import com.prinoria.android.data.model.FriendRequestCreate
import com.prinoria.android.data.model.FriendSearchResponse
import com.prinoria.android.data.model.ItineraryAiParseResponse
import com.prinoria.android.data.model.ItineraryCreate
import com.prinoria.android.data.model.ItineraryItem
import com.prinoria.android.data.model.ItineraryOverviewResponse
import com.prinoria.android.data.model.LoginRequest
import com.prinoria.android.data.model.NostalgiaResponse
import com.prinoria.android.data.model.OTPRequest
import com.prinoria.android.data.model.OTPRequestResponse
import com.prinoria.android.data.model.OTPVerify
import com.prinoria.android.data.model.OverallBalanceResponse
import com.prinoria.android.data.model.ParsedReceiptResponse
import com.prinoria.android.data.model.ParticipantAddRequest
import com.prinoria.android.data.model.PendingClaimItem
import com.prinoria.android.data.model.ProfileUpdate
import com.prinoria.android.data.model.Settlement
import com.prinoria.android.data.model.SettlementCreate
import com.prinoria.android.data.model.TokenResponse
import com.prinoria.android.data.model.Trip
import com.prinoria.android.data.model.TripCreate
import com.prinoria.android.data.model.User
import com.prinoria.android.data.model.WhoPaysNextResponse
import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface PrinoRiaApiService {

    // ── Auth ──────────────────────────────────────────────────────────────────

    @POST("auth/request-otp")
    suspend fun requestOtp(@Body request: OTPRequest): Response<OTPRequestResponse>

    /**
     * Second step of the OTP flow after requestOtp: sends the code for verification and returns a
     * TokenResponse on success.
     */
    @POST("auth/verify-otp")
    suspend fun verifyOtp(@Body request: OTPVerify): Response<TokenResponse>

    /**
     * Alternative to the OTP flow that yields the same TokenResponse shape.
     */
    @POST("auth/login")
    suspend fun login(@Body request: LoginRequest): Response<TokenResponse>

    // ── Users ─────────────────────────────────────────────────────────────────

    @GET("users/me")
    suspend fun getMe(): Response<User>

    /**
     * Sends the ProfileUpdate body for the current user and returns the User as the server holds
     * it afterwards.
     */
    @PUT("users/me")
    suspend fun updateProfile(@Body request: ProfileUpdate): Response<User>

    @GET("users/me/balances")
    suspend fun getOverallBalances(): Response<OverallBalanceResponse>

    // ── Pending guest claims ─────────────────────────────────────────────────

    @GET("events/pending-claims")
    suspend fun getPendingGuestClaims(): Response<List<PendingClaimItem>>

    /**
     * inviterId comes from a PendingClaimItem returned by getPendingGuestClaims and is placed in
     * the URL path; Response<Unit> discards any body, so only the status tells success.
     */
    @POST("events/pending-claims/{inviterId}/accept")
    suspend fun claimGuestHistory(@Path("inviterId") inviterId: String): Response<Unit>

    // ── Friends ───────────────────────────────────────────────────────────────

    @POST("friends/request")
    suspend fun sendFriendRequest(@Body request: FriendRequestCreate): Response<Unit>

    /**
     * The trailing slash is part of the path and is sent exactly as written, as are those of the
     * other collection endpoints here.
     */
    @GET("friends/")
    suspend fun getFriends(): Response<List<Friend>>

    /**
     * The search text goes out as the query parameter named "query" and is URL-encoded by
     * Retrofit.
     */
    @GET("friends/search")
    suspend fun searchFriend(@Query("query") query: String): Response<FriendSearchResponse>

    // ── Activity feed ─────────────────────────────────────────────────────────

    @GET("activity/")
    suspend fun getActivity(
        @Query("page_size") limit: Int = 30,
        @Query("event_id") eventId: String? = null,
    ): Response<ActivityResponse>

    // ── Events/Trips ──────────────────────────────────────────────────────────

    @GET("events/")
    suspend fun getTrips(): Response<List<Trip>>

    /**
     * operationId travels in the Idempotency-Key header; reuse one id across retries of the same
     * creation, because a fresh id per attempt makes each retry look like a new trip.
     */
    @POST("events/")
    suspend fun createTrip(
        @Body request: TripCreate,
        @Header("Idempotency-Key") operationId: String,
    ): Response<Trip>

    /**
     * Retrofit URL-encodes the id in the path segment, including any slash, so an id cannot
     * redirect the call to another endpoint.
     */
    @GET("events/{id}")
    suspend fun getTrip(@Path("id") id: String): Response<Trip>

    @DELETE("events/{id}")
    suspend fun deleteTrip(@Path("id") id: String): Response<Unit>

    /**
     * Returns the whole updated Trip rather than just the added participant, so the result can
     * replace a locally held copy of the trip.
     */
    @POST("events/{id}/participants")
    suspend fun addParticipant(
        @Path("id") id: String,
        @Body request: ParticipantAddRequest,
    ): Response<Trip>

    /**
     * Both ids fill path segments, and the response is again the full updated Trip.
     */
    @DELETE("events/{id}/participants/{userId}")
    suspend fun removeParticipant(
        @Path("id") id: String,
        @Path("userId") userId: String,
    ): Response<Trip>

    // ── Expenses ──────────────────────────────────────────────────────────────

    @GET("expenses/event/{eventId}")
    suspend fun getExpensesForTrip(@Path("eventId") eventId: String): Response<List<Expense>>

    /**
     * Same idempotency rule as createTrip; the created expense is read from the
     * ExpenseWithWarningResponse wrapper, not returned as a bare Expense.
     */
    @POST("expenses/")
    suspend fun createExpense(
        @Body request: ExpenseCreate,
        @Header("Idempotency-Key") operationId: String,
    ): Response<ExpenseWithWarningResponse>

    /**
     * Sends the same ExpenseCreate shape used for creation against an existing id; unlike
     * creation, no Idempotency-Key header is attached.
     */
    @PUT("expenses/{id}")
    suspend fun updateExpense(
        @Path("id") id: String,
        @Body request: ExpenseCreate,
    ): Response<ExpenseWithWarningResponse>

    @DELETE("expenses/{id}")
    suspend fun deleteExpense(@Path("id") id: String): Response<Unit>

    @Multipart
    @POST("expenses/scan-receipt")
    suspend fun scanReceipt(
        @Part file: MultipartBody.Part,
    ): Response<ParsedReceiptResponse>

    // ── Settlements ───────────────────────────────────────────────────────────

    @GET("settlements/event/{eventId}")
    suspend fun getSettlementsForTrip(@Path("eventId") eventId: String): Response<List<Settlement>>

    /**
     * Same idempotency rule as the other creations: a retried settlement keeps its operationId so
     * it is sent under the same key.
     */
    @POST("settlements/")
    suspend fun recordSettlement(
        @Body request: SettlementCreate,
        @Header("Idempotency-Key") operationId: String,
    ): Response<Settlement>

    // ── Analytics ─────────────────────────────────────────────────────────────

    @GET("events/{eventId}/debts")
    suspend fun getTripDebts(@Path("eventId") eventId: String): Response<DebtSettlementPlan>

    @GET("events/{eventId}/analytics")
    suspend fun getTripAnalytics(@Path("eventId") eventId: String): Response<EventAnalyticsResponse>

    @GET("events/{eventId}/who-pays-next")
    suspend fun getWhoPaysNext(@Path("eventId") eventId: String): Response<WhoPaysNextResponse>

    // ── Nostalgia & Itinerary ────────────────────────────────────────────────

    @GET("nostalgia/")
    suspend fun getNostalgia(): Response<NostalgiaResponse>

    @GET("events/{eventId}/itinerary")
    suspend fun getItineraryForTrip(@Path("eventId") eventId: String): Response<ItineraryOverviewResponse>

    /**
     * Reuse operationId across retries of one item.
     */
    @POST("events/{eventId}/itinerary")
    suspend fun createItineraryItem(
        @Path("eventId") eventId: String,
        @Body request: ItineraryCreate,
        @Header("Idempotency-Key") operationId: String,
    ): Response<ItineraryItem>

    /**
     * PATCH with no body, so the resulting state is known only from the returned ItineraryItem.
     */
    @PATCH("itinerary/{id}/toggle")
    suspend fun toggleItineraryItem(@Path("id") id: String): Response<ItineraryItem>

    @DELETE("itinerary/{id}")
    suspend fun deleteItineraryItem(@Path("id") id: String): Response<Unit>

    /**
     * Same multipart rule as scanReceipt; eventId in the path ties the uploaded PDF to one trip's
     * itinerary.
     */
    @Multipart
    @POST("events/{eventId}/itinerary/upload-pdf")
    suspend fun scanItineraryPdf(
        @Path("eventId") eventId: String,
        @Part file: MultipartBody.Part,
    ): Response<ItineraryAiParseResponse>
}
