/*
 * Maps the token service's answers onto Account in two ways. The first toAccount builds a fresh
 * account through buildAccount, keeping the given SToken unless the answer issues one. The second
 * refreshes an existing account, and only when the answer's aid matches it.
 */
package com.landaren.platform.account.oversea.sdk.data.remote.entity.token

import com.landaren.platform.account.oversea.sdk.data.remote.entity.AccountDataEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.AccountInfoEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.TokenEntity
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.Token
import com.landaren.platform.account.oversea.sdk.manager.LoginType

/**
 * The answer of the token service (exchange by SToken or game token, SToken verify): the account's
 * info and the tokens it asked for.
 */
class ExchangeTokenEntity(
    accountInfo: AccountInfoEntity? = null,
    tokens: List<TokenEntity>? = null,
    gameToken: String? = null,
) : AccountDataEntity(accountInfo, tokens, gameToken)

/** The account with the exchanged tokens; [sToken] is kept unless the answer issues a new one. */
fun ExchangeTokenEntity.toAccount(
    loginType: LoginType,
    sToken: Token.SToken?,
    thirdPartyToken: String?,
    sTokenCreatedTime: Long?,
): Account? = buildAccount(
    loginType = loginType,
    sToken = sToken,
    thirdPartyToken = thirdPartyToken,
    thirdPartySignInTime = sTokenCreatedTime,
    sTokenCreatedTime = sTokenCreatedTime
)

/**
 * [currentAccount] refreshed with the verified info and any token in the answer, or null when the
 * answer belongs to another aid.
 */
fun ExchangeTokenEntity.toAccount(
    currentAccount: Account,
    loginType: LoginType,
    sTokenCreatedTime: Long?,
    thirdPartyToken: String?,
): Account? {
    val info = accountInfo ?: return null
    /**
     * An answer for a different aid gives null instead of overwriting the current account's data.
     */
    if (info.aid != currentAccount.aid) return null
    /**
     * Each field takes the answer's value when present and keeps the current one otherwise. Only
     * cookie and L tokens are taken from the answer, so the SToken and game token stay as they
     * were, while loginType and thirdPartyToken are always replaced, even by null. Example: an
     * answer with name "B" and no tokens changes only userName among the user fields. An existing
     * creation time wins over the passed one.
     */
    return currentAccount.copy(
        mid = info.mid ?: currentAccount.mid,
        userName = info.name ?: currentAccount.userName,
        areaCode = info.areaCode ?: currentAccount.areaCode,
        mobile = info.mobile ?: currentAccount.mobile,
        email = info.email ?: currentAccount.email,
        country = info.country ?: currentAccount.country,
        cToken = tokenOf(TokenEntity.TYPE_COOKIE_TOKEN)?.let { Token.CToken(it) } ?: currentAccount.cToken,
        lToken = tokenOf(TokenEntity.TYPE_LTOKEN)?.let { Token.LToken(it) } ?: currentAccount.lToken,
        loginType = loginType,
        thirdPartyToken = thirdPartyToken,
        sTokenCreatedTime = currentAccount.sTokenCreatedTime ?: sTokenCreatedTime,
    )
}
