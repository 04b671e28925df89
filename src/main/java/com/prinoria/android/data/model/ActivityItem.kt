/*
 * Models one activity-feed entry from JSON and derives display strings from it, falling back to
 * "Someone" when no actor is present.
 */
package com.prinoria.android.data.model

import com.google.gson.annotations.SerializedName

data class ActivityItem(
    val id: String,
    val actor: ActivityActor? = null,
    val type: String = "",
    val title: String = "",
    val detail: String = "",
    @SerializedName("event_id") val eventId: String? = null,
    @SerializedName("event_name") val eventName: String? = null,
    val timestamp: String,
    val amount: Double? = null,
    val currency: String? = null,
) {
    // Computed aliases
    val actorName    get() = actor?.name ?: "Someone"
    val action       get() = type
    val description  get() = detail.ifBlank { title }
    val headline     get() = if (title.isBlank()) actorName else "$actorName · $title"
    /**
     * Null when amount is null; trim drops the leading space when currency is missing, so 12.5
     * with "EUR" gives "EUR 12.50" and without a currency gives "12.50".
     */
    val amountText   get() = amount?.let { String.format("%s %.2f", currency.orEmpty(), it).trim() }
}
