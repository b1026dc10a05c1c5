/*
 * Holds the signed-in user as an immutable value that is changed by copying.
 */
package com.landaren.platform.account.oversea.sdk.domain.model

import com.landaren.platform.account.oversea.sdk.manager.LoginType

/**
 * Only aid, the token fields and the third-party fields are nullable; text fields default to
 * empty. Example for isValid: an aid with no SToken but a game token is valid, and an account
 * without an aid never is.
 */
data class Account(
    val pid: String = "",
    val aid: String? = null,
    val mid: String = "",
    val userName: String = "",
    val areaCode: String = "",
    val mobile: String = "",
    val email: String = "",
    val cToken: Token.CToken? = null,
    val lToken: Token.LToken? = null,
    val sToken: Token.SToken? = null,
    val loginType: LoginType = LoginType.UNKNOWN,
    val thirdPartyToken: String? = null,
    val thirdPartySignInTime: Long? = null,
    val gameToken: String? = null,
    val country: String? = null,
    val sTokenCreatedTime: Long? = null
) {
    /**
     * An account is usable when it has an aid and either a valid SToken or a game token to
     * exchange for one.
     */
    fun isValid(): Boolean =
        !aid.isNullOrEmpty() && (sToken?.isValid() == true || !gameToken.isNullOrEmpty())
}
