/*
 * Handles a login response that asks for a GeeTest risk check. invoke logs and reports the start,
 * then asks RiskManager to run the check with the server's action ticket and an action type
 * derived from loginType. A passed check reports success and calls LoginManager.appLoginByPassword
 * again with the same credentials, verifyParam and all ten callbacks, so later challenges and the
 * final result reach the original handlers. A failed check reports and forwards the exception to
 * onFailure. The inline continuations send the same reports as PasswordLoginGeeTestVerifyRetry and
 * PasswordLoginGeeTestVerifyFailure, without their log lines.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.internal.report.ReportUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module

/**
 * Callback for a risk-verification challenge during password login. It holds the original
 * credentials and every caller callback so that a passed challenge can repeat the same login.
 */
internal class PasswordLoginGeeTestVerifyHandler(
    private val loginType: LoginType,
    private val username: String,
    private val password: String,
    private val onSuccess: (Account) -> Unit,
    private val onFailure: (AccountException) -> Unit,
    private val onNeedRiskVerify: (String, String, () -> Unit, () -> Unit) -> Unit,
    private val onNeedProtectiveBan: (String) -> Unit,
    private val onNeedVietnamRealName: (String, () -> Unit, () -> Unit) -> Unit,
    private val onNeedReactive: (String) -> Unit,
    private val onNeedBindEmail: (Account, String) -> Unit,
    private val onNeedSetPassword: (String) -> Unit,
    private val onWrongAccountPassword: (String) -> Unit,
    private val onNeedAccountBan: (String) -> Unit,
    ) : (
    String, String, String
) -> Unit {

    /**
     * verifyActionTicket starts the check and verifyParam is held for the retry. displayableMsg is
     * only written to the log, and an empty message is logged as is.
     */
    override fun invoke(verifyActionTicket: String, verifyParam: String, displayableMsg: String) {
        LogUtils.i(
            "appLoginByPassword, onNeedRiskVerifyAigisResponse," +
                " displayableMsg: $displayableMsg", tag = "LoginManager", path = "porteOSNonUI/signIn/riskyVerifyAigis",
            module = Module.API
        )
        // The start report comes before the check, so every later end report, whether success or
        // failure, pairs with it.
        ReportUtils.reportSignInRiskVerifyStart()
        // The server ticket starts the GeeTest check. Only a passed check retries the login, and a
        // failed check goes straight to onFailure without retrying.
        RiskManager.startGeeTestVerify(
            gt = verifyActionTicket,
            actionType = loginType.toRiskVerifyActionType(),
            onSuccess = {
                ReportUtils.reportSignInRiskVerifyEndSuccess()
                // Retry the login, carrying the risk verification parameter
                LoginManager.appLoginByPassword(
                    username = username,
                    password = password,
                    loginType = loginType,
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
                    onNeedAccountBan = onNeedAccountBan
                )
            }, onFailure = {
                ReportUtils.reportSignInRiskVerifyEndFailure()
                onFailure.invoke(it)
            }
        )

    }

}
