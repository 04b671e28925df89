package com.prinoria.android.data.model

import com.google.gson.annotations.SerializedName

/** A trip named in a nostalgia ranking. */
data class SharedTripSummary(
    @SerializedName("event_id") val eventId: String,
    val name: String,
    @SerializedName("start_date") val startDate: String? = null,
)
