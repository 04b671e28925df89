package com.prinoria.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * Per-user balance totals.
 */
data class UserBalanceSummary(
    @SerializedName("user_id") val userId: String,
    val name: String,
    val email: String? = null,
    @SerializedName("avatar_url") val avatarUrl: String? = null,
    @SerializedName("total_paid") val totalPaid: Double,
    @SerializedName("total_owed") val totalOwed: Double,
    @SerializedName("net_balance") val netBalance: Double,
    val currency: String
)
