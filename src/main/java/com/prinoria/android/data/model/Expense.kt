/*
 * Holds one expense as read from JSON through Gson; the SerializedName annotations map snake_case
 * keys such as total_amount and line_items onto camelCase properties, and the other properties
 * match their keys by name.
 */
package com.prinoria.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * Each expense keeps a total in its local currency, a rate to the home currency and a
 * home-currency amount, with defaults INR, 1.0 and 0.0.
 */
data class Expense(
    val id: String,
    @SerializedName("event_id") val eventId: String,
    val description: String,
    val category: String,
    @SerializedName("total_amount") val totalAmount: Double,
    @SerializedName("local_currency") val localCurrency: String = "INR",
    @SerializedName("exchange_rate_to_home") val exchangeRateToHome: Double = 1.0,
    @SerializedName("amount_in_home_currency") val amountInHomeCurrency: Double = 0.0,
    val date: String,
    @SerializedName("created_by") val createdBy: String,
    val creator: User? = null,
    val contributions: List<Contribution> = emptyList(),
    @SerializedName("line_items") val lineItems: List<LineItem> = emptyList()
)
