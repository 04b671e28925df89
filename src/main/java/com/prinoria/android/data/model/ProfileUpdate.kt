/*
 * Profile update payload where only name is required; other fields default to null.
 */
package com.prinoria.android.data.model

import com.google.gson.annotations.SerializedName

data class ProfileUpdate(
    val name: String,
    val email: String? = null,
    val phone: String? = null,
    @SerializedName("discoverable_by_phone") val discoverableByPhone: Boolean? = null,
)
