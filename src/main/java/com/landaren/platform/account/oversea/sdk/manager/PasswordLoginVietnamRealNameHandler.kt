/*
 * Turns a Vietnam real-name demand into a call to the caller's onNeedVietnamRealName handler. It
 * keeps the credentials, login type and other callbacks so it can build the success action,
 * PasswordLoginVietnamRealNameRetry, which repeats the login with the server's real-name
 * parameters. The failure action is the shared PasswordLoginVietnamRealNameFailure object. The
 * class passes its own onNeedVietnamRealName into that retry, so a real-name demand on the retried
 * login reaches the same handler.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.internal.report.ReportUtils

/**
 * Handles a Vietnam real-name requirement during password login.
 */
internal class PasswordLoginVietnamRealNameHandler(
    private val onNeedVietnamRealName: (String, () -> Unit, () -> Unit) -> Unit,
    private val username: String,
    private val password: String,
    private val loginType: LoginType,
    private val onSuccess: (Account) -> Unit,
    private val onFailure: (AccountException) -> Unit,
    private val onNeedRiskVerify: (String, String, () -> Unit, () -> Unit) -> Unit,
    private val onNeedProtectiveBan: (String) -> Unit,
    private val onNeedReactive: (String) -> Unit,
    private val onNeedBindEmail: (Account, String) -> Unit,
    private val onNeedSetPassword: (String) -> Unit,
    private val onWrongAccountPassword: (String) -> Unit,
    private val onNeedAccountBan: (String) -> Unit,
    ) : (String, String) -> Unit {

    /**
     * displayableMsg is ignored here, and only realNameParams is handed to the handler as its
     * first argument. Named arguments are used for the retry, so its parameter order need not
     * match this class's order.
     */
    override fun invoke(realNameParams: String, displayableMsg: String) {
        // The start event is reported before control passes to the caller's handler.
        ReportUtils.reportSignInVNRealnameStart()
        // The handler receives the server's realNameParams, a success action and a failure action.
        // The success action reports the result and retries the login with these same
        // realNameParams. The failure action only reports, so nothing reaches onFailure on that
        // path.
        onNeedVietnamRealName.invoke(realNameParams, PasswordLoginVietnamRealNameRetry(
            username = username,
            password = password,
            loginType = loginType,
            realNameParams = realNameParams,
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
        ), PasswordLoginVietnamRealNameFailure)
    }

}
