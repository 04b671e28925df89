package com.prinoria.android.data.model

import com.google.gson.annotations.SerializedName

/** Request to add a participant. */
data class ParticipantAddRequest(
    @SerializedName("user_id") val userId: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val name: String? = null,
)
