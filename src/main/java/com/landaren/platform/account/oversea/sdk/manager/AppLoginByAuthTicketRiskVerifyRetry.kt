/*
 * Runs when the caller has passed risk verification. It reports the successful end for the login
 * type code, then repeats the auth-ticket login through LoginManager with the stored verifyParams.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.internal.report.ReportUtils

/**
 * loginTypeCode is used only for the report, while loginType goes to the login call.
 */
internal class AppLoginByAuthTicketRiskVerifyRetry(
    private val loginTypeCode: Int,
    private val authTicket: String,
    private val loginType: LoginType,
    private val verifyParams: String,
    private val onSuccess: (account: Account) -> Unit,
    private val onFailure: (exception: AccountException) -> Unit,
    private val onNeedRiskVerify: (display: String, verify: String, doRetryByRiskVerifyTicket: () -> Unit, doWhenNeedRetryFailed: () -> Unit) -> Unit,
    private val onNeedProtectiveBan: (msg: String) -> Unit,
    private val onNeedVietnamRealName: (content: String, openUrl: () -> Unit, doWhenRealNameCertifyFailed: () -> Unit) -> Unit,
    private val onNeedReactive: (resurrectionTicket: String) -> Unit,
    private val onNeedBindEmail: (bindEmailTicket: String) -> Unit,
    private val onNeedAccountBan: (banMessage: String) -> Unit
) : () -> Unit {

    override fun invoke() {
        // The success report is sent before the retry, so it records that verification finished,
        // whatever the repeated login then returns. Each invoke sends one report and starts one
        // new login request.
        ReportUtils.reportOtherLoginRiskVerifyEndSuccess(loginTypeCode)
        // verifyParams goes in as verifyParam, with no aigis. All handlers are passed again, so another
        // challenge re-enters the same flow.
        LoginManager.appLoginByAuthTicket(
            authTicket = authTicket,
            loginType = loginType,
            verifyParam = verifyParams,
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
