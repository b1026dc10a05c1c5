/*
 * Repeats the auth-ticket login once per invoke, sending the stored verifyParam along with the
 * ticket, the login type and the full set of handlers.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException

/**
 * Repeats the auth-ticket login with verifyParam. Unlike
 * AppLoginByAuthTicketRiskVerifyRetry it sends no report.
 */
internal class AppLoginByAuthTicketVerifyRetry(
    private val authTicket: String,
    private val loginType: LoginType,
    private val verifyParam: String,
    private val onSuccess: (account: Account) -> Unit,
    private val onFailure: (exception: AccountException) -> Unit,
    private val onNeedRiskVerify: (display: String, verify: String, doRetryByRiskVerifyTicket: () -> Unit, doWhenNeedRetryFailed: () -> Unit) -> Unit,
    private val onNeedProtectiveBan: (msg: String) -> Unit,
    private val onNeedVietnamRealName: (content: String, openUrl: () -> Unit, doWhenRealNameCertifyFailed: () -> Unit) -> Unit,
    private val onNeedReactive: (resurrectionTicket: String) -> Unit,
    private val onNeedBindEmail: (bindEmailTicket: String) -> Unit,
    private val onNeedAccountBan: (banMessage: String) -> Unit
) : () -> Unit {

    /**
     * Each call starts a separate login request, so running the action twice sends the verify
     * parameter twice.
     */
    override fun invoke() {
        // No aigis value is given, and all handlers are passed on. A new captcha, risk check, ban
        // or real-name demand from this request therefore reaches the handlers this object was
        // built with.
        LoginManager.appLoginByAuthTicket(
            authTicket = authTicket,
            loginType = loginType,
            verifyParam = verifyParam,
            onSuccess = onSuccess,
            onFailure = onFailure,
            onNeedRiskVerify = onNeedRiskVerify,
            onNeedProtectiveBan = onNeedProtectiveBan,
            onNeedVietnamRealName = onNeedVietnamRealName,
            onNeedReactive = onNeedReactive,
            onNeedBindEmail = onNeedBindEmail,
            onNeedAccountBan = onNeedAccountBan
        )
    }
}
