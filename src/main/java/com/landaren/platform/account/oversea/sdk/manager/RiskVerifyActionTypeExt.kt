/*
 * Maps a login type to the risk action type sent with a check. The three third-party types and the
 * auth-ticket type each map to their own action type, and every other login type, for example
 * PASSWORD.EMAIL, falls to TYPE_PWD_ACCOUNT.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.RiskVerifyActionType

fun LoginType.toRiskVerifyActionType(): RiskVerifyActionType = when (this) {
    LoginType.THIRDPARTY.GOOGLE -> RiskVerifyActionType.TYPE_GOOGLE
    LoginType.THIRDPARTY.FACEBOOK -> RiskVerifyActionType.TYPE_FACEBOOK
    LoginType.THIRDPARTY.TWITTER -> RiskVerifyActionType.TYPE_TWITTER
    LoginType.AUTHTICKET.HOYOLAB -> RiskVerifyActionType.TYPE_AUTH_TICKET
    else -> RiskVerifyActionType.TYPE_PWD_ACCOUNT
}

fun ThirdPartyType.toRiskVerifyActionType(): RiskVerifyActionType = loginType.toRiskVerifyActionType()
