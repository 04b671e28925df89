/*
 * Maps one pending claim from snake_case JSON via Gson: inviter id and name, creation time, trip
 * count.
 */
package com.prinoria.android.data.model

import com.google.gson.annotations.SerializedName

data class PendingClaimItem(
    @SerializedName("inviter_id") val inviterId: String,
    @SerializedName("invited_by_name") val invitedByName: String,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("trip_count") val tripCount: Int,
)
