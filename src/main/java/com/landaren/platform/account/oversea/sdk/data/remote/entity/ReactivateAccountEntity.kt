/*
 * Turns a reactivation answer into an Account, passing through the caller's third-party data when
 * there is any.
 */
package com.landaren.platform.account.oversea.sdk.data.remote.entity

import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.manager.LoginType

/** A reactivation answer: the reactivated account, signed in. */
class ReactivateAccountEntity(
    accountInfo: AccountInfoEntity? = null,
    tokens: List<TokenEntity>? = null,
    gameToken: String? = null,
) : AccountDataEntity(accountInfo, tokens, gameToken) {
    /**
     * Both third-party values may be null, unlike the non-null ones of the third-party sign-in
     * answer.
     */
    fun toAccount(loginType: LoginType, thirdPartyToken: String?, thirdPartySignInTime: Long?): Account? =
        buildAccount(loginType, thirdPartyToken = thirdPartyToken, thirdPartySignInTime = thirdPartySignInTime)
}
