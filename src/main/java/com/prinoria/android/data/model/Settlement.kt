/*
 * Records one amount paid from payer to payee within an event.
 */
package com.prinoria.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * Currency defaults to INR and status to COMPLETED; embedded payer and payee users may be null.
 */
data class Settlement(
    val id: String,
    @SerializedName("event_id") val eventId: String,
    @SerializedName("payer_id") val payerId: String,
    @SerializedName("payee_id") val payeeId: String,
    val amount: Double,
    val currency: String = "INR",
    val status: String = "COMPLETED",
    @SerializedName("created_at") val createdAt: String? = null,
    val payer: User? = null,
    val payee: User? = null,
)
