package com.prinoria.android.data

import java.util.UUID

data class QueuedMutation(
    val id: String = UUID.randomUUID().toString(),
    val method: String,
    /** Path relative to the API root. */
    val path: String,
    val jsonBody: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
)
