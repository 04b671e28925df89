package com.prinoria.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * A trip. A 0.0/0.0 location means none was given; dates are yyyy-MM-dd strings.
 */
data class Trip(
    val id: String,
    val name: String,
    val description: String? = null,
    @SerializedName("location_name") val locationName: String = "",
    @SerializedName("location_lat") val locationLat: Double = 0.0,
    @SerializedName("location_lng") val locationLng: Double = 0.0,
    @SerializedName("start_date") val startDate: String,
    @SerializedName("end_date") val endDate: String,
    @SerializedName("total_budget") val totalBudget: Double? = null,
    @SerializedName("home_currency") val homeCurrency: String = "INR",
    @SerializedName("created_by_id") val createdById: String,
    @SerializedName("created_at") val createdAt: String? = null,
    val participants: List<TripParticipant> = emptyList(),
) {
    val members: List<User> get() = participants.mapNotNull { it.user }
}
