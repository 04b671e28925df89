/*
 * Carries an event's itinerary totals and its day groups, decoded by Gson from snake_case keys.
 */
package com.prinoria.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * The counts and the percentage are stored as sent, and none is computed from another here.
 */
data class ItineraryOverviewResponse(
    @SerializedName("event_id")
    val eventId: String,
    @SerializedName("total_items")
    val totalItems: Int = 0,
    @SerializedName("completed_items")
    val completedItems: Int = 0,
    @SerializedName("progress_percentage")
    val progressPercentage: Double = 0.0,
    val days: List<ItineraryDayGroup> = emptyList()
)
