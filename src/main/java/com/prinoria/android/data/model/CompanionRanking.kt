/*
 * Describes one ranked travel companion, with JSON keys mapped by Gson.
 */
package com.prinoria.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * Avatar may be null and shared trips default to an empty list.
 */
data class CompanionRanking(
    val rank: Int,
    @SerializedName("user_id") val userId: String,
    val name: String,
    @SerializedName("avatar_url") val avatarUrl: String? = null,
    @SerializedName("trip_count") val tripCount: Int,
    @SerializedName("shared_trips") val sharedTrips: List<SharedTripSummary> = emptyList()
)
