package com.prinoria.android.data.model

/** Asks for a one-time code sent to this phone. */
data class OTPRequest(val phone: String)
