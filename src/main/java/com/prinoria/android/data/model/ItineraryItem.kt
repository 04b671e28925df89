/*
 * Holds one itinerary activity read from JSON, with Gson annotations mapping snake_case keys onto
 * the camelCase properties.
 */
package com.prinoria.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * eventId and dayNumber place the item within an event's itinerary, and the time fields stay raw
 * strings with no parsing here.
 */
data class ItineraryItem(
    val id: String,
    @SerializedName("event_id")
    val eventId: String,
    @SerializedName("day_number")
    val dayNumber: Int,
    val title: String,
    val description: String? = null,
    @SerializedName("activity_time")
    val activityTime: String? = null,
    val location: String? = null,
    @SerializedName("is_completed")
    val isCompleted: Boolean = false,
    @SerializedName("completed_by")
    val completedBy: String? = null,
    @SerializedName("completed_at")
    val completedAt: String? = null,
    @SerializedName("created_at")
    val createdAt: String? = null
)
