package com.prinoria.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * Full settlement plan for an event, containing both the transactions
 * and a per-user balance summary.
 */
data class DebtSettlementPlan(
    @SerializedName("event_id") val eventId: String,
    val currency: String,
    @SerializedName("total_group_spending") val totalGroupSpending: Double,
    val balances: List<UserBalanceSummary> = emptyList(),
    val transactions: List<DebtTransaction> = emptyList()
)
