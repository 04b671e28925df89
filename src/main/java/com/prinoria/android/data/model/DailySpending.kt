/*
 * Pairs a date string with an amount for that day.
 */
package com.prinoria.android.data.model

data class DailySpending(
    val date: String,
    val amount: Double
)
