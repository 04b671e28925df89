package com.prinoria.android.data.model

/** Answer to an OTP request. */
data class OTPRequestResponse(val message: String = "")
