package com.landaren.platform.account.oversea.sdk.data.remote.entity

import com.google.gson.annotations.SerializedName

/** An auth ticket for another app to sign in with, and the user it signs in. */
data class CreateAuthTicketEntity(
    @SerializedName("auth_ticket") val authTicket: String = "",
    @SerializedName("user_info") val userInfoEntity: UserInfoEntity? = null,
)
