/*
 * Models one trip participant read from snake_case JSON, either tied to a User or kept as a guest.
 */
package com.prinoria.android.data.model

import com.google.gson.annotations.SerializedName

// ── Trip Management DTOs ──

data class TripParticipant(
    val id: String,
    @SerializedName("user_id") val userId: String? = null,
    val user: User? = null,
    @SerializedName("is_guest") val isGuest: Boolean = false,
    @SerializedName("guest_name") val guestName: String? = null,
    @SerializedName("guest_phone") val guestPhone: String? = null,
    @SerializedName("claim_status") val claimStatus: String? = "ACTIVE"
) {
    /**
     * Uses the user's name first, then guestName, then Guest when both are null.
     */
    val displayName: String get() = user?.name ?: guestName ?: "Guest"
}
