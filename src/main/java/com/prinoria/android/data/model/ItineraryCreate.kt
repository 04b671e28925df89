/*
 * Payload for creating an itinerary entry under an event; only eventId and title lack defaults.
 */
package com.prinoria.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * dayNumber is 1 when omitted.
 */
data class ItineraryCreate(
    @SerializedName("event_id") val eventId: String,
    @SerializedName("day_number") val dayNumber: Int = 1,
    val title: String,
    val description: String? = null,
    @SerializedName("activity_time") val activityTime: String? = null,
    val location: String? = null
)
