/*
 * Reacts to a risk-verification demand during the auth-ticket login. On invoke it reports the
 * start, then calls onNeedRiskVerify with the action ticket, the displayable message and two
 * actions. The retry action carries verifyParams and all handlers, and the failure action only
 * reports the end.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.internal.report.ReportUtils

// Reports the risk verification and hands it to the caller with retry and failure actions.
internal class AppLoginByAuthTicketRiskVerifyHandler(
    private val loginTypeCode: Int,
    private val onNeedRiskVerify: (display: String, verify: String, doRetryByRiskVerifyTicket: () -> Unit, doWhenNeedRetryFailed: () -> Unit) -> Unit,
    private val authTicket: String,
    private val loginType: LoginType,
    private val onSuccess: (account: Account) -> Unit,
    private val onFailure: (exception: AccountException) -> Unit,
    private val onNeedProtectiveBan: (msg: String) -> Unit,
    private val onNeedVietnamRealName: (content: String, openUrl: () -> Unit, doWhenRealNameCertifyFailed: () -> Unit) -> Unit,
    private val onNeedReactive: (resurrectionTicket: String) -> Unit,
    private val onNeedBindEmail: (bindEmailTicket: String) -> Unit,
    private val onNeedAccountBan: (banMessage: String) -> Unit
) : (
    String,
    String,
    String
) -> Unit {

    /**
     * verifyParams is not handed to the caller; the retry holds it and sends it only when the
     * caller runs that action.
     */
    override fun invoke(
        verifyActionTicket: String,
        verifyParams: String,
        displayableMsg: String
    ) {
        // The start report comes before the caller is asked, so any later end report from either
        // action follows it.
        ReportUtils.reportOtherLoginRiskVerifyStart(loginTypeCode)
        // The ticket fills the first slot and the message the second. Both loginTypeCode and
        // loginType go to the retry: the code for reports, the type for the login call.
        onNeedRiskVerify(
            verifyActionTicket,
            displayableMsg,
            AppLoginByAuthTicketRiskVerifyRetry(
                loginTypeCode,
                authTicket,
                loginType,
                verifyParams,
                onSuccess,
                onFailure,
                onNeedRiskVerify,
                onNeedProtectiveBan,
                onNeedVietnamRealName,
                onNeedReactive,
                onNeedBindEmail,
                onNeedAccountBan
            ),
            AppLoginByAuthTicketRiskVerifyFailure(loginTypeCode)
        )
    }
}
