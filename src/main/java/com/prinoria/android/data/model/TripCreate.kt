package com.prinoria.android.data.model

import com.google.gson.annotations.SerializedName

/** Request body for a new trip; the same fields that a created Trip carries. */
data class TripCreate(
    val name: String,
    val description: String? = null,
    @SerializedName("location_name") val locationName: String = "",
    @SerializedName("location_lat") val locationLat: Double = 0.0,
    @SerializedName("location_lng") val locationLng: Double = 0.0,
    @SerializedName("start_date") val startDate: String,
    @SerializedName("end_date") val endDate: String,
    @SerializedName("total_budget") val totalBudget: Double? = null,
    @SerializedName("home_currency") val homeCurrency: String = "INR",
)
