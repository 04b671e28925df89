/*
 * Ranks a place; Gson renames location_name to destination and trip_count to visitCount.
 */
package com.prinoria.android.data.model

import com.google.gson.annotations.SerializedName

data class PlaceRanking(
    val rank: Int,
    @SerializedName("location_name") val destination: String,
    @SerializedName("trip_count") val visitCount: Int,
    val trips: List<SharedTripSummary> = emptyList(),
)
