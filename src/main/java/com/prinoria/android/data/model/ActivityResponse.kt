/*
 * Holds one page of activity entries, mapping JSON "items" and "total" onto renamed fields.
 */
package com.prinoria.android.data.model

import com.google.gson.annotations.SerializedName

data class ActivityResponse(
    @SerializedName("items") val activities: List<ActivityItem> = emptyList(),
    @SerializedName("total") val totalCount: Int = 0,
)
