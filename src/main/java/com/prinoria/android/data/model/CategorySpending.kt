/*
 * Pairs a spending category with its amount, share and currency.
 */
package com.prinoria.android.data.model

data class CategorySpending(
    val category: String,
    val amount: Double,
    val percentage: Double,
    val currency: String
)
