/*
 * Request body sending the inviter's id under the JSON key inviter_id.
 */
package com.prinoria.android.data.model

import com.google.gson.annotations.SerializedName

data class ClaimGuestRequest(
    @SerializedName("inviter_id") val inviterId: String
)
