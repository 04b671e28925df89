/*
 * Carries a trip's budget and spending-pace figures read from JSON, with snake_case keys mapped by
 * Gson; currency matches its key directly.
 */
package com.prinoria.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * Total and remaining budget may be null; spent, percentage, day counts and burn fields fall back
 * to defaults when constructed without them.
 */
data class BurnRateResponse(
    @SerializedName("event_id") val eventId: String,
    @SerializedName("total_budget") val totalBudget: Double? = null,
    @SerializedName("total_spent") val totalSpent: Double = 0.0,
    @SerializedName("remaining_budget") val remainingBudget: Double? = null,
    @SerializedName("budget_percentage") val budgetPercentage: Double = 0.0,
    val currency: String = "INR",
    @SerializedName("trip_days") val tripDays: Int = 1,
    @SerializedName("days_elapsed") val daysElapsed: Int = 0,
    @SerializedName("days_remaining") val daysRemaining: Int = 1,
    @SerializedName("daily_burn_rate") val dailyBurnRate: Double = 0.0,
    @SerializedName("is_burning_fast") val isBurningFast: Boolean = false,
    @SerializedName("burn_rate_warning") val burnRateWarning: String? = null
)
