/*
 * Describes one priced entry that may be assigned to someone, mapped by Gson to snake_case JSON
 * keys.
 */
package com.prinoria.android.data.model

import com.google.gson.annotations.SerializedName

data class LineItem(
    val id: String? = null,
    @SerializedName("item_name")
    val itemName: String,
    @SerializedName("exact_price")
    val exactPrice: Double,
    @SerializedName("assigned_to")
    val assignedTo: String? = null
)
