package com.prinoria.android.data.model

import com.google.gson.annotations.SerializedName

/** One priced line of a scanned receipt. */
data class ParsedReceiptItem(
    @SerializedName("item_name") val itemName: String,
    val price: Double,
)
