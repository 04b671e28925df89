/*
 * Result of looking up a user: found and isRegistered are always set, while userId, name, phone,
 * avatarUrl and friendshipStatus stay null unless supplied.
 */
package com.prinoria.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * isSelf and canInviteAsGuest default to false.
 */
data class FriendSearchResponse(
    val found: Boolean,
    @SerializedName("is_registered") val isRegistered: Boolean,
    @SerializedName("user_id") val userId: String? = null,
    val name: String? = null,
    val phone: String? = null,
    @SerializedName("avatar_url") val avatarUrl: String? = null,
    @SerializedName("friendship_status") val friendshipStatus: String? = null,
    @SerializedName("is_self") val isSelf: Boolean = false,
    @SerializedName("can_invite_as_guest") val canInviteAsGuest: Boolean = false
)
