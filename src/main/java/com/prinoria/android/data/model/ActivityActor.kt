/*
 * Holds the id and display name of whoever performed an activity entry, with the name defaulting
 * to "Someone".
 */
package com.prinoria.android.data.model

data class ActivityActor(
    val id: String? = null,
    val name: String = "Someone",
)
