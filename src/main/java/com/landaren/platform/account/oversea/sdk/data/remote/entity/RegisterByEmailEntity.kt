/*
 * Turns an email sign-up answer into an Account with no third-party data and no SToken beyond one
 * issued in the answer.
 */
package com.landaren.platform.account.oversea.sdk.data.remote.entity

import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.manager.LoginType

/** An email sign-up answer: the new account, signed in. */
class RegisterByEmailEntity(
    accountInfo: AccountInfoEntity? = null,
    tokens: List<TokenEntity>? = null,
    gameToken: String? = null,
) : AccountDataEntity(accountInfo, tokens, gameToken) {
    fun toAccount(loginType: LoginType): Account? = buildAccount(loginType)
}
