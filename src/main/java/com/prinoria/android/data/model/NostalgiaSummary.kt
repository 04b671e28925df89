/*
 * Holds total trip and place counts, each zero unless set.
 */
package com.prinoria.android.data.model

import com.google.gson.annotations.SerializedName

data class NostalgiaSummary(
    @SerializedName("total_trips")
    val totalTrips: Int = 0,
    @SerializedName("total_places")
    val totalPlaces: Int = 0
)
