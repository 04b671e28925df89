/*
 * Describes an app user as decoded from JSON, with snake_case keys mapped to camelCase properties
 * through SerializedName.
 */
package com.prinoria.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only id and name lack defaults; home currency defaults to INR.
 */
data class User(
    val id: String,
    val name: String,
    val email: String? = null,
    val phone: String? = null,
    @SerializedName("home_currency") val homeCurrency: String = "INR",
    @SerializedName("avatar_url") val avatarUrl: String? = null,
    @SerializedName("discoverable_by_phone") val discoverableByPhone: Boolean = true,
    @SerializedName("is_registered") val isRegistered: Boolean = true,
    @SerializedName("created_at") val createdAt: String? = null
)
