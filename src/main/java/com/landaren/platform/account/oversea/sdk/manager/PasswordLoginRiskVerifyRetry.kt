/*
 * Success continuation the host calls once risk verification passes. Its only state is what the
 * constructor captured: the credentials, login type, verifyParam and the ten caller callbacks.
 * Each instance therefore retries exactly one login with one verifyParam. invoke logs, sends three
 * reports, then starts the new login request, and the caller sees nothing until that request
 * settles.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.internal.report.ReportUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module

/**
 * This is the success continuation handed to onNeedRiskVerify. It keeps the full callback set from
 * the first attempt so the retry's outcome reaches the same handlers.
 */
internal class PasswordLoginRiskVerifyRetry(
    private val loginType: LoginType,
    private val username: String,
    private val password: String,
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
    // Risk verification passed: report it and retry the password login with the verify param.
    override fun invoke() {
        // The log line marks the success branch of the risk-verify path.
        // PasswordLoginRiskVerifyFailure logs the failure branch under the same path.
        LogUtils.i(
            tag = "LoginManager",
            path = "porteOSNonUI/signIn/riskVerify",
            module = Module.API,
            msg = "appLoginByPassword, onNeedRiskVerifyResponse, RiskVerifySuccess"
        )
        // Success is reported and then close, mirroring the failure path, which reports failure
        // and then close. Keep the two paths in step. The action type is derived from loginType on
        // each call.
        ReportUtils.reportRiskVerifySuccess(loginType.toRiskVerifyActionType().rawType)
        // The rawType of the action type labels both per-action reports, so the success and close
        // reports for one check carry the same type.
        ReportUtils.reportRiskVerifyClose(loginType.toRiskVerifyActionType().rawType)
        // This sign-in level report follows the two per-action ones, and it is the only report the
        // GeeTest continuation also sends. If invoke runs twice, all three reports and the login
        // request repeat, since nothing here prevents it.
        ReportUtils.reportSignInRiskVerifyEndSuccess()
        // The login is not finished here. onSuccess is reached only through this retry. Because
        // onNeedRiskVerify is passed again, a further verification request on the retry goes to
        // the same host handler.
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
