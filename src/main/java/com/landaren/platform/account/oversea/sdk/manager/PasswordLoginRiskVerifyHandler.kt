/*
 * Turns a risk-verification demand in the login response into a call to the host's
 * onNeedRiskVerify handler. It logs the display message, reports the start, and builds two
 * continuations for the host to call. PasswordLoginRiskVerifyRetry gets the credentials,
 * verifyParam and all callbacks. PasswordLoginRiskVerifyFailure gets only the login type. When
 * either one runs is up to the host.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.internal.report.ReportUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module

/**
 * Runs when a login response demands risk verification. The constructor order differs from the
 * sibling handlers, with onNeedRiskVerify first and loginType before the credentials, so
 * positional call sites must follow this order.
 */
internal class PasswordLoginRiskVerifyHandler(
    private val onNeedRiskVerify: (verifyActionTicketType: String, displayableMsg: String, onSuccess: () -> Unit, onFailure: () -> Unit) -> Unit,
    private val loginType: LoginType,
    private val username: String,
    private val password: String,
    private val onSuccess: (Account) -> Unit,
    private val onFailure: (AccountException) -> Unit,
    private val onNeedProtectiveBan: (displayableMsg: String) -> Unit,
    private val onNeedVietnamRealName: (congratulationUrl: String, onSuccess: () -> Unit, onFailure: () -> Unit) -> Unit,
    private val onNeedReactive: (displayableMsg: String) -> Unit,
    private val onNeedBindEmail: (completionAccount: Account, displayableMsg: String) -> Unit,
    private val onNeedSetPassword: (displayableMsg: String) -> Unit,
    private val onWrongAccountPassword: (displayableMsg: String) -> Unit,
    private val onNeedAccountBan: (displayableMsg: String) -> Unit,
) : (String, String, String) -> Unit {
    /**
     * verifyActionTicket goes to the host. verifyParam is kept only for the login retry after
     * success.
     */
    override fun invoke(verifyActionTicket: String, verifyParam: String, displayableMsg: String) {
        // The display message is logged before it is handed to the host.
        LogUtils.i(
            tag = "LoginManager",
            path = "porteOSNonUI/signIn/riskVerify",
            module = Module.API,
            msg = "appLoginByPassword, onNeedRiskVerifyResponse, displayableMsg: $displayableMsg"
        )
        // The start report comes before the host handler is called, so it is recorded even if the
        // host never calls either continuation. PasswordLoginRiskVerifyRetry is built positionally
        // with loginType first, then username, password and verifyParam, matching its own
        // constructor rather than this class's order.
        ReportUtils.reportSignInRiskVerifyStart()
        // The success continuation retries the login with verifyParam. The failure continuation
        // only logs and reports and never calls onFailure.
        onNeedRiskVerify(
            verifyActionTicket,
            displayableMsg,
            PasswordLoginRiskVerifyRetry(loginType, username, password, verifyParam, onSuccess, onFailure, onNeedRiskVerify, onNeedProtectiveBan, onNeedVietnamRealName, onNeedReactive, onNeedBindEmail, onNeedSetPassword, onWrongAccountPassword, onNeedAccountBan),
            PasswordLoginRiskVerifyFailure(loginType)
        )
    }
}
