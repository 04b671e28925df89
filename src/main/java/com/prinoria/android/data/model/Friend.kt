/*
 * Holds one friend record as Gson reads and writes it, with snake_case JSON keys bound to
 * camelCase properties through SerializedName.
 */
package com.prinoria.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only id, friendUserId and name are required; status defaults to ACCEPTED.
 */
data class Friend(
    val id: String,
    @SerializedName("friend_user_id") val friendUserId: String,
    val name: String,
    val phone: String? = null,
    val email: String? = null,
    @SerializedName("avatar_url") val avatarUrl: String? = null,
    @SerializedName("is_registered") val isRegistered: Boolean = false,
    val status: String? = "ACCEPTED",
    @SerializedName("common_events_count") val commonEventsCount: Int = 0
)
