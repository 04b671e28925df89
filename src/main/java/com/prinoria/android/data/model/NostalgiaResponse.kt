/*
 * Wraps trip summary counts with ranked companions and places, mapping the ranked_friends and
 * ranked_places keys onto topCompanions and topPlaces.
 */
package com.prinoria.android.data.model

import com.google.gson.annotations.SerializedName

data class NostalgiaResponse(
    val summary: NostalgiaSummary = NostalgiaSummary(),
    @SerializedName("ranked_friends")
    val topCompanions: List<CompanionRanking> = emptyList(),
    @SerializedName("ranked_places")
    val topPlaces: List<PlaceRanking> = emptyList()
) {
    /**
     * These are getters with no backing field, so Gson neither fills nor writes them.
     */
    val totalTrips: Int get() = summary.totalTrips
    /**
     * Exposes summary.totalPlaces under a different name.
     */
    val uniquePlacesCount: Int get() = summary.totalPlaces
}
