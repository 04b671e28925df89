package com.prinoria.android.data.model

/** A one-time code to exchange for a token. */
data class OTPVerify(val phone: String, val otp: String)
