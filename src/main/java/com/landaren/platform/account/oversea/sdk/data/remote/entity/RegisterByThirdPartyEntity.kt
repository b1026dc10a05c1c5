package com.landaren.platform.account.oversea.sdk.data.remote.entity

import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.manager.LoginType

/** The answer to creating a new account for a third-party sign-in: the new account, signed in. */
class RegisterByThirdPartyEntity(
    accountInfo: AccountInfoEntity? = null,
    tokens: List<TokenEntity>? = null,
    gameToken: String? = null,
) : AccountDataEntity(accountInfo, tokens, gameToken) {
    fun toAccount(loginType: LoginType, thirdPartyToken: String, signInTime: Long): Account? =
        buildAccount(loginType, thirdPartyToken = thirdPartyToken, thirdPartySignInTime = signInTime)
}
