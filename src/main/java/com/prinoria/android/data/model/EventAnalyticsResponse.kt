package com.prinoria.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * Spending analytics for an event.
 */
data class EventAnalyticsResponse(
    @SerializedName("event_id") val eventId: String,
    @SerializedName("total_spent") val totalSpent: Double = 0.0,
    val currency: String = "INR",
    @SerializedName("total_budget") val totalBudget: Double? = null,
    @SerializedName("budget_used_percentage") val budgetUsedPercentage: Double = 0.0,
    val categories: List<CategorySpending> = emptyList(),
    @SerializedName("daily_spending") val dailySpending: List<DailySpending> = emptyList(),
    @SerializedName("top_spender_name") val topSpenderName: String? = null,
    @SerializedName("top_category") val topCategory: String? = null,
    @SerializedName("burn_rate") val burnRate: BurnRateResponse? = null
)
