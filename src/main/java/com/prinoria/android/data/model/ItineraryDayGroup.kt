/*
 * Groups itinerary items under one day number, with an optional date and an empty list by default.
 */
package com.prinoria.android.data.model

import com.google.gson.annotations.SerializedName

data class ItineraryDayGroup(
    @SerializedName("day_number") val dayNumber: Int,
    val date: String? = null,
    val items: List<ItineraryItem> = emptyList()
)
