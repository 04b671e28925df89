package com.prinoria.android.data.model

/** The signed-in user's outstanding balance in each of their trips. */
data class OverallBalanceResponse(
    val balances: List<TripOutstandingBalance> = emptyList(),
)
