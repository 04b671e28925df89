package com.prinoria.android.data.model

/**
 * Pairs a login identifier with a password, and Gson keys match the property names.
 */
data class LoginRequest(val identifier: String, val password: String)
