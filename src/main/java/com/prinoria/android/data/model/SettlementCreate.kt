/*
 * Creation body for a settlement; id, status and users are absent, currency defaults to INR.
 */
package com.prinoria.android.data.model

import com.google.gson.annotations.SerializedName

data class SettlementCreate(
    @SerializedName("event_id") val eventId: String,
    @SerializedName("payer_id") val payerId: String,
    @SerializedName("payee_id") val payeeId: String,
    val amount: Double,
    val currency: String = "INR",
)
