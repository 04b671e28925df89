/*
 * Records how much one user paid and owes on an expense; only userId is required, with id,
 * expenseId and user nullable.
 */
package com.prinoria.android.data.model

import com.google.gson.annotations.SerializedName

data class Contribution(
    val id: String? = null,
    @SerializedName("expense_id") val expenseId: String? = null,
    @SerializedName("user_id") val userId: String,
    @SerializedName("amount_paid") val amountPaid: Double = 0.0,
    @SerializedName("amount_owed") val amountOwed: Double = 0.0,
    val user: User? = null
)
