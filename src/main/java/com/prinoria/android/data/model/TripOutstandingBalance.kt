package com.prinoria.android.data.model

import com.google.gson.annotations.SerializedName

// ── Trip balance summary ───────────────────────────────────────

data class TripOutstandingBalance(
    val currency: String,
    @SerializedName("you_owe") val youOwe: Double = 0.0,
    @SerializedName("owed_to_you") val owedToYou: Double = 0.0,
    @SerializedName("event_id") val eventId: String,
    @SerializedName("event_name") val eventName: String
)
