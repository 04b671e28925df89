package com.prinoria.android.data.model

import com.google.gson.annotations.SerializedName

/** Answer to a sign-in: the bearer token and the signed-in user. */
data class TokenResponse(
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("token_type") val tokenType: String = "bearer",
    val user: User,
)
