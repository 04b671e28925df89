package com.prinoria.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * A single "who pays whom" transaction in the settlement plan.
 */
data class DebtTransaction(
    @SerializedName("debtor_id") val debtorId: String,
    @SerializedName("debtor_name") val debtorName: String,
    @SerializedName("creditor_id") val creditorId: String,
    @SerializedName("creditor_name") val creditorName: String,
    val amount: Double,
    val currency: String
)
