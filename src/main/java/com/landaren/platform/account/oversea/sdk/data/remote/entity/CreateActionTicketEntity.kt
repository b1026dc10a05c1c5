package com.landaren.platform.account.oversea.sdk.data.remote.entity

import com.google.gson.annotations.SerializedName

/** The answer to starting an email sign-up: the ticket, the masked email and the verify methods. */
data class CreateActionTicketEntity(
    @SerializedName("action_ticket") val actionTicket: String? = null,
    @SerializedName("user_info") val userInfo: UserInfoEntity? = null,
    @SerializedName("verify_method_combinations") val verifyMethodCombinations: List<VerifyMethodsEntity>? = null,
)

/** The user named by an action ticket or an auth ticket. */
data class UserInfoEntity(
    @SerializedName("email") val email: String? = null,
    @SerializedName("account_name") val accountName: String? = null,
    @SerializedName("links") val links: List<LinkEntity>? = null,
)

/** A third party linked to the account. */
data class LinkEntity(
    @SerializedName("nickname") val nickname: String? = null,
)
