/*
 * Wraps a returned Expense with two budget flags under budget_warning and budget_exceeded, both
 * false by default, and an optional text under warning_message.
 */
package com.prinoria.android.data.model

import com.google.gson.annotations.SerializedName

data class ExpenseWithWarningResponse(
    val expense: Expense,
    @SerializedName("budget_warning") val budgetWarning: Boolean = false,
    @SerializedName("budget_exceeded") val budgetExceeded: Boolean = false,
    @SerializedName("warning_message") val warningMessage: String? = null
)
