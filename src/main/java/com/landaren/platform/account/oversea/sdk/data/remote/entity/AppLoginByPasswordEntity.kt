/*
 * Reads a password sign-in answer. The two need checks say which ticket the server returned, and
 * toAccount builds the account with no SToken or third-party data of its own.
 */
package com.landaren.platform.account.oversea.sdk.data.remote.entity

import com.google.gson.annotations.SerializedName
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.manager.LoginType

/**
 * A password sign-in answer. A reactivate ticket means the account must be reactivated first; a
 * bind-email ticket means the user is signed in but must bind an email.
 */
class AppLoginByPasswordEntity(
    accountInfo: AccountInfoEntity? = null,
    tokens: List<TokenEntity>? = null,
    gameToken: String? = null,
    @SerializedName("reactivate_action_ticket") val reactivateActionTicket: String? = null,
    @SerializedName("bind_email_action_ticket") val bindEmailActionTicket: String? = null,
) : AccountDataEntity(accountInfo, tokens, gameToken) {
    /**
     * True for any non-empty ticket; its content is not checked.
     */
    fun needReactive(): Boolean = !reactivateActionTicket.isNullOrEmpty()

    fun needBindEmail(): Boolean = !bindEmailActionTicket.isNullOrEmpty()

    /**
     * Null when the answer lacks an account or an aid.
     */
    fun toAccount(loginType: LoginType): Account? = buildAccount(loginType)
}
