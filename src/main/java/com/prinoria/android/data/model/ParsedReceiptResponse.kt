package com.prinoria.android.data.model

import com.google.gson.annotations.SerializedName

/** What the receipt reader found on an uploaded receipt. */
data class ParsedReceiptResponse(
    @SerializedName("merchant_name") val merchantName: String? = null,
    val total: Double = 0.0,
    @SerializedName("suggested_currency") val suggestedCurrency: String = "INR",
    val items: List<ParsedReceiptItem> = emptyList(),
)
