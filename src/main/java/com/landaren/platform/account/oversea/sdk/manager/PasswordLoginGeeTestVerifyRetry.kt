/*
 * Success continuation for the GeeTest risk check. Once the check has passed, invoke logs, reports
 * the risk-verify end success and repeats the password login with the stored credentials, login
 * type and verifyParam. All ten caller callbacks are passed through unchanged, so the retried
 * request's outcome lands in the same handlers as the first attempt. That outcome may be success,
 * failure or another challenge.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.internal.report.ReportUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module

/**
 * Continuation run when GeeTestManager's Aigis check succeeds. It mirrors
 * PasswordLoginRiskVerifyRetry but reports only the sign-in end event, not the per-action
 * success and close events.
 */
internal class PasswordLoginGeeTestVerifyRetry(
    private val username: String,
    private val password: String,
    private val loginType: LoginType,
    private val verifyParam: String,
    private val onSuccess: (Account) -> Unit,
    private val onFailure: (AccountException) -> Unit,
    private val onNeedRiskVerify: (verifyActionTicketType: String, displayableMsg: String, onSuccess: () -> Unit, onFailure: () -> Unit) -> Unit,
    private val onNeedProtectiveBan: (displayableMsg: String) -> Unit,
    private val onNeedVietnamRealName: (congratulationUrl: String, onSuccess: () -> Unit, onFailure: () -> Unit) -> Unit,
    private val onNeedReactive: (displayableMsg: String) -> Unit,
    private val onNeedBindEmail: (completionAccount: Account, displayableMsg: String) -> Unit,
    private val onNeedSetPassword: (displayableMsg: String) -> Unit,
    private val onWrongAccountPassword: (displayableMsg: String) -> Unit,
    private val onNeedAccountBan: (displayableMsg: String) -> Unit,
) : () -> Unit {
    /**
     * Takes no arguments because everything the retry needs is captured in the constructor, so one
     * instance always retries with the same verifyParam.
     */
    override fun invoke() {
        LogUtils.i(
            tag = "LoginManager",
            path = "porteOSNonUI/signIn/riskyVerifyAigis",
            module = Module.API,
            msg = "appLoginByPassword, onNeedRiskVerifyAigisResponse, GeeTestManager startCheckAigis onSuccess"
        )
        // Reported before the retry starts, so the success report stands even if the retried login
        // then fails.
        ReportUtils.reportSignInRiskVerifyEndSuccess()
        // The login is retried with verifyParam and the full callback set. Any further challenge
        // raised by the retry is routed to the same handlers, and onSuccess is reached only
        // through this call.
        LoginManager.appLoginByPassword(
            username,
            password,
            loginType,
            verifyParam = verifyParam,
            onSuccess = onSuccess,
            onFailure = onFailure,
            onNeedRiskVerify = onNeedRiskVerify,
            onNeedProtectiveBan = onNeedProtectiveBan,
            onNeedVietnamRealName = onNeedVietnamRealName,
            onNeedReactive = onNeedReactive,
            onNeedBindEmail = onNeedBindEmail,
            onNeedSetPassword = onNeedSetPassword,
            onWrongAccountPassword = onWrongAccountPassword,
            onNeedAccountBan = onNeedAccountBan,
        )
    }
}
