/*
 * Parse reply holding a message, the added-item count and the items.
 */
package com.prinoria.android.data.model

import com.google.gson.annotations.SerializedName

data class ItineraryAiParseResponse(
    val message: String = "",
    @SerializedName("items_added") val itemsAdded: Int = 0,
    val items: List<ItineraryItem> = emptyList()
)
