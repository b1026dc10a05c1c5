package com.landaren.platform.account.oversea.sdk.data.remote.entity

import com.google.gson.annotations.SerializedName

/** An action ticket issued for the signed-in account, with the user's info. */
data class GetActionTicketBySTokenEntity(
    @SerializedName("ticket") val ticket: String? = null,
    @SerializedName("user_info") val userInfo: Map<String, Any?>? = null,
)
