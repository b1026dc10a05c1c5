/*
 * Handles the risk-verify branch of a third-party login. It sends a start report for the login
 * type code, then gives the ticket and message to the caller's onNeedRiskVerify along with two
 * callbacks. The third callback is an AppLoginByThirdPartyRiskVerifyRetry built from the same
 * token, sign-in time, login type, verify param and handlers, so a new attempt can follow the
 * verification.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.internal.report.ReportUtils

/**
 * loginTypeCode feeds the reports and the retry object, while loginType is only passed on to the
 * retry.
 */
internal class AppLoginByThirdPartyRiskVerify(
    private val loginTypeCode: Int,
    private val onNeedRiskVerify:
        (String, String, () -> Unit, () -> Unit) -> Unit,
    private val thirdPartyToken: String,
    private val thirdPartySignInTime: Long,
    private val loginType: LoginType,
    private val onSuccess: (Account, Boolean) -> Unit,
    private val onFailure: (exception: AccountException) -> Unit,
    private val onNeedProtectiveBan: (displayableMsg: String) -> Unit,
    private val onNeedVietnamRealName: (verifyParam: String, onSuccess: () -> Unit, onCancel: () -> Unit) -> Unit,
    private val onNeedReactive: (String) -> Unit,
    private val onNeedBindEmail: (account: Account, verifyUrl: String, isBindGoogleEmail: Boolean) -> Unit,
    private val onNeedBindThirdParty: (type: String) -> Unit,
    private val onNeedAccountBan: (displayableMsg: String) -> Unit,
) : (String, String, String) -> Unit {
    override fun invoke(verifyActionTicket: String, verifyParam: String, displayableMsg: String) {
        // The start report goes out before the caller's handler runs, so each invoke logs one
        // start even if verification is never finished.
        ReportUtils.reportOtherLoginRiskVerifyStart(loginTypeCode)
        // verifyParam is not given to the caller here; it is kept in the retry object for the next
        // login attempt.
        onNeedRiskVerify(
            verifyActionTicket,
            displayableMsg,
            AppLoginByThirdPartyRiskVerifyRetry(
                loginTypeCode,
                thirdPartyToken,
                thirdPartySignInTime,
                loginType,
                verifyParam,
                onSuccess,
                onFailure,
                onNeedRiskVerify,
                onNeedProtectiveBan,
                onNeedVietnamRealName,
                onNeedReactive,
                onNeedBindEmail,
                onNeedBindThirdParty,
                onNeedAccountBan
            ),
            {
                // This is the fourth callback. It only reports the failure and does not
                // call onFailure.
                ReportUtils.reportOtherLoginRiskVerifyEndFailure(loginTypeCode)
            }
        )
    }
}
