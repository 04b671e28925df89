/*
 * Sends the delete-expense call for one expense id through the shared API service.
 */
package com.prinoria.android.ui.screens.trip

import com.prinoria.android.data.PrinoRiaApi
import retrofit2.Response

internal suspend fun deleteExpenseRequest(expenseId: String): Response<Unit> =
    PrinoRiaApi.service.deleteExpense(expenseId)
