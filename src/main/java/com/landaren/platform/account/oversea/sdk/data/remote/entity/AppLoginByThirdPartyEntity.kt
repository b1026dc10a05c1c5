/*
 * Reads a third-party sign-in answer. The three need checks test which ticket came back, and
 * toAccount records the third party's token and sign-in time on the built account.
 */
package com.landaren.platform.account.oversea.sdk.data.remote.entity

import com.google.gson.annotations.SerializedName
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.manager.LoginType

/**
 * A third-party sign-in answer. Besides the password sign-in tickets, a bind-third-party ticket means
 * the third party's email already has an account to link or a new one to create;
 * [actionType] "regist_by_third_party" means this sign-in created the account.
 */
class AppLoginByThirdPartyEntity(
    accountInfo: AccountInfoEntity? = null,
    tokens: List<TokenEntity>? = null,
    gameToken: String? = null,
    @SerializedName("reactivate_action_ticket") val reactivateActionTicket: String? = null,
    @SerializedName("bind_email_action_ticket") val bindEmailActionTicket: String? = null,
    @SerializedName("bind_third_party_action_ticket") val bindThirdPartyActionTicket: String? = null,
    @SerializedName("action_type") val actionType: String? = null,
) : AccountDataEntity(accountInfo, tokens, gameToken) {
    fun needReactive(): Boolean = !reactivateActionTicket.isNullOrEmpty()

    fun needBindEmail(): Boolean = !bindEmailActionTicket.isNullOrEmpty()

    /**
     * Only non-emptiness counts, so a ticket of spaces still reads as present.
     */
    fun needBindThirdParty(): Boolean = !bindThirdPartyActionTicket.isNullOrEmpty()

    /**
     * The SToken comes only from the answer's tokens; with no type-1 entry, both the account's
     * SToken and its creation time are null.
     */
    fun toAccount(loginType: LoginType, thirdPartyToken: String, thirdPartySignInTime: Long): Account? =
        buildAccount(loginType, thirdPartyToken = thirdPartyToken, thirdPartySignInTime = thirdPartySignInTime)
}
