/*
 * Carries the fields for creating an expense under the same keys as Expense, but without id,
 * creator or created_by, and adds a split_type that defaults to EQUAL.
 */
package com.prinoria.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * Unlike Expense, exchangeRateToHome and date are nullable and default to null, so callers can
 * leave them unset; category defaults to Food.
 */
data class ExpenseCreate(
    @SerializedName("event_id") val eventId: String,
    val description: String,
    val category: String = "Food",
    @SerializedName("total_amount") val totalAmount: Double,
    @SerializedName("local_currency") val localCurrency: String = "INR",
    @SerializedName("exchange_rate_to_home") val exchangeRateToHome: Double? = null,
    val date: String? = null,
    val contributions: List<Contribution> = emptyList(),
    @SerializedName("split_type") val splitType: String = "EQUAL",
    @SerializedName("line_items") val lineItems: List<LineItem> = emptyList()
)
