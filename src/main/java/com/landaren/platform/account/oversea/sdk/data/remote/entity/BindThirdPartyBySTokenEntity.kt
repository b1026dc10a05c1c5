/*
 * Turns a link answer into an Account that carries the caller's third-party token and sign-in
 * time.
 */
package com.landaren.platform.account.oversea.sdk.data.remote.entity

import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.manager.LoginType

/** The answer to linking a third party to the signed-in account (or to registering one): that account, signed in. */
class BindThirdPartyBySTokenEntity(
    accountInfo: AccountInfoEntity? = null,
    tokens: List<TokenEntity>? = null,
    gameToken: String? = null,
) : AccountDataEntity(accountInfo, tokens, gameToken) {
    /**
     * Null when the answer lacks an account or an aid; any SToken comes from the answer alone.
     */
    fun toAccount(loginType: LoginType, thirdPartyToken: String, signInTime: Long): Account? =
        buildAccount(loginType, thirdPartyToken = thirdPartyToken, thirdPartySignInTime = signInTime)
}
