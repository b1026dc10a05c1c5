/*
 * Maps the account part of the server's sign-in and token answers onto the domain Account. Gson
 * fills the shared fields, and subclasses add their own tickets. Each subclass's toAccount calls
 * buildAccount with whatever the flow already knows, such as a third-party token or a current
 * SToken. Tokens are looked up by their type code through tokenOf, which takes the first entry of
 * that type whose token is not empty.
 */
package com.landaren.platform.account.oversea.sdk.data.remote.entity

import com.google.gson.annotations.SerializedName
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.Token
import com.landaren.platform.account.oversea.sdk.manager.LoginType

/**
 * The account part of a sign-in, register, reactivate, bind or token answer: the user's info, the
 * tokens the server issued and the game token, if any.
 */
open class AccountDataEntity(
    @SerializedName("account") val accountInfo: AccountInfoEntity? = null,
    @SerializedName("tokens") val tokens: List<TokenEntity>? = null,
    @SerializedName("game_token") val gameToken: String? = null,
) {
    /** The issued token of this type, or null. */
    internal fun tokenOf(type: Int): String? =
        tokens?.firstOrNull { it.tokenType == type && !it.token.isNullOrEmpty() }?.token

    /**
     * The account this answer signs in, or null when it names no aid. An SToken in the answer
     * replaces [sToken] and restarts its creation time.
     */
    internal fun buildAccount(
        loginType: LoginType,
        sToken: Token.SToken? = null,
        thirdPartyToken: String? = null,
        thirdPartySignInTime: Long? = null,
        sTokenCreatedTime: Long? = null,
    ): Account? {
        // Without the account object nothing is built, whatever tokens the answer holds.
        val info = accountInfo ?: return null
        if (info.aid.isNullOrEmpty()) return null
        // Example: tokens [{1, "s2"}, {2, "c1"}] with sToken "s1" passed in give SToken "s2" and
        // the current time as creation time; with no type-1 entry, "s1" and the passed
        // sTokenCreatedTime are kept.
        val newSToken = tokenOf(TokenEntity.TYPE_STOKEN)?.let { Token.SToken(it) }
        // Missing text fields become empty strings, while each token stays null when the answer
        // has none of its type.
        return Account(
            aid = info.aid,
            mid = info.mid.orEmpty(),
            userName = info.name.orEmpty(),
            areaCode = info.areaCode.orEmpty(),
            mobile = info.mobile.orEmpty(),
            email = info.email.orEmpty(),
            cToken = tokenOf(TokenEntity.TYPE_COOKIE_TOKEN)?.let { Token.CToken(it) },
            lToken = tokenOf(TokenEntity.TYPE_LTOKEN)?.let { Token.LToken(it) },
            sToken = newSToken ?: sToken,
            loginType = loginType,
            thirdPartyToken = thirdPartyToken,
            thirdPartySignInTime = thirdPartySignInTime,
            gameToken = gameToken,
            country = info.country,
            sTokenCreatedTime = if (newSToken != null) System.currentTimeMillis() else sTokenCreatedTime,
        )
    }
}

/** The user's info in an account answer. */
data class AccountInfoEntity(
    @SerializedName("aid") val aid: String? = null,
    @SerializedName("mid") val mid: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("area_code") val areaCode: String? = null,
    @SerializedName("mobile") val mobile: String? = null,
    @SerializedName("country") val country: String? = null,
)

/** One issued token; [tokenType] is the dst_token_types code (Token.type). */
data class TokenEntity(
    @SerializedName("token_type") val tokenType: Int = 0,
    @SerializedName("token") val token: String? = null,
) {
    /**
     * These codes equal the type of the matching Token subclass.
     */
    companion object {
        const val TYPE_STOKEN = 1
        const val TYPE_COOKIE_TOKEN = 2
        const val TYPE_LTOKEN = 4
    }
}
