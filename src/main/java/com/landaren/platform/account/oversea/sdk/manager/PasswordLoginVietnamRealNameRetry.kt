/*
 * Success action for the Vietnam real-name step, run by the caller's handler once the step is
 * done. It reports the real-name end success, then starts a new password login through
 * LoginManager with the captured username, password, login type and realNameParams, handing on
 * every callback. It holds only constructor state, so a given instance always retries with the
 * same parameters.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.internal.report.ReportUtils

/**
 * Success action for the Vietnam real-name step. It rebuilds the password login with the stored
 * credentials and callbacks.
 */
internal class PasswordLoginVietnamRealNameRetry(
    private val username: String,
    private val password: String,
    private val loginType: LoginType,
    private val realNameParams: String,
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
    ) : () -> Unit {

    /**
     * Named arguments carry realNameParams into LoginManager's realNameParam parameter, and the
     * one-letter difference between the two names is easy to miss when editing. Calling invoke
     * twice sends two reports and two login requests.
     */
    override fun invoke() {
        // Reporting happens before the retry, so the end-success event is recorded even if the
        // retried login fails.
        ReportUtils.reportSignInVNRealnameEndSuccess()
        // The retry carries realNameParams but no verifyParam. Passing the same callbacks lets any
        // further challenge reach the original handlers.
        LoginManager.appLoginByPassword(
            username = username,
            password = password,
            loginType = loginType,
            realNameParam = realNameParams,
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
    }

}
