package com.landaren.platform.account.oversea.sdk.data.remote.entity

import com.google.gson.annotations.SerializedName
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.manager.LoginType

/** An auth-ticket (cross-app) sign-in answer; the tickets mean what they mean in a password sign-in. */
class AppLoginByAuthTicketEntity(
    accountInfo: AccountInfoEntity? = null,
    tokens: List<TokenEntity>? = null,
    gameToken: String? = null,
    @SerializedName("reactivate_action_ticket") val reactivateActionTicket: String? = null,
    @SerializedName("bind_email_action_ticket") val bindEmailActionTicket: String? = null,
) : AccountDataEntity(accountInfo, tokens, gameToken) {
    fun needReactive(): Boolean = !reactivateActionTicket.isNullOrEmpty()

    fun needBindEmail(): Boolean = !bindEmailActionTicket.isNullOrEmpty()

    fun toAccount(loginType: LoginType): Account? = buildAccount(loginType)
}
