/*
 * Carries one event's recommendation of who should pay next, with that user's net balance, the
 * currency, a reason and all members' balances; Gson maps the snake_case JSON keys through
 * @SerializedName.
 */
package com.prinoria.android.data.model

import com.google.gson.annotations.SerializedName

data class WhoPaysNextResponse(
    @SerializedName("event_id")
    val eventId: String,
    @SerializedName("recommended_user_id")
    val recommendedUserId: String,
    @SerializedName("recommended_user_name")
    val recommendedUserName: String,
    @SerializedName("current_net_balance")
    val currentNetBalance: Double,
    val currency: String,
    val reason: String,
    @SerializedName("all_balances")
    val allBalances: List<UserBalanceSummary> = emptyList()
)
