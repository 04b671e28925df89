/*
 * Request body carrying only the target user's id as friend_user_id.
 */
package com.prinoria.android.data.model

import com.google.gson.annotations.SerializedName

data class FriendRequestCreate(
    @SerializedName("friend_user_id") val friendUserId: String
)
