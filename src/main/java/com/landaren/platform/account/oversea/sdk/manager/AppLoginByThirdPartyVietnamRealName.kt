/*
 * Handles the Vietnamese real-name branch of a third-party login. It reports a start, asks the
 * caller's onNeedVietnamRealName handler to collect real-name data, and on success reports the end
 * and logs in again with the same token, sign-in time, type and handlers. On cancel it only
 * reports a failure and calls neither onSuccess nor onFailure.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.internal.report.ReportUtils

internal class AppLoginByThirdPartyVietnamRealName(
    private val loginTypeCode: Int,
    private val onNeedVietnamRealName: (verifyParam: String, onSuccess: () -> Unit, onCancel: () -> Unit) -> Unit,
    private val thirdPartyToken: String,
    private val thirdPartySignInTime: Long,
    private val loginType: LoginType,
    private val onSuccess: (Account, Boolean) -> Unit,
    private val onFailure: (exception: AccountException) -> Unit,
    private val onNeedRiskVerify:
        (verifyActionTicket: String, displayableMsg: String, onVerifySourceChange: () -> Unit, onNeedDownGrade: () -> Unit) -> Unit,
    private val onNeedProtectiveBan: (displayableMsg: String) -> Unit,
    private val onNeedReactive: (String) -> Unit,
    private val onNeedBindEmail: (account: Account, verifyUrl: String, isBindGoogleEmail: Boolean) -> Unit,
    private val onNeedBindThirdParty: (type: String) -> Unit,
    private val onNeedAccountBan: (displayableMsg: String) -> Unit,
) : (String, String) -> Unit {
    /**
     * Only the first argument is read; it goes to the caller's handler and is reused for the
     * retry.
     */
    override fun invoke(realNameParams: String, unused: String) {
        ReportUtils.reportOtherLoginVNRealnameStart(loginTypeCode)
        onNeedVietnamRealName(
            realNameParams,
            {
                ReportUtils.reportOtherLoginVNRealnameEndSuccess(loginTypeCode)
                // The retry passes null as the verify param and realNameParams in the next slot,
                // the reverse of the GeeTest retry; since onNeedVietnamRealName is passed again,
                // another real-name request would start a new round.
                LoginManager.appLoginByThirdParty(
                    thirdPartyToken,
                    thirdPartySignInTime,
                    loginType,
                    null,
                    realNameParams,
                    onSuccess,
                    onFailure,
                    onNeedRiskVerify,
                    onNeedProtectiveBan,
                    onNeedVietnamRealName,
                    onNeedReactive,
                    onNeedBindEmail,
                    onNeedBindThirdParty,
                    onNeedAccountBan
                )
            },
            {
                ReportUtils.reportOtherLoginVNRealnameEndFailure(loginTypeCode)
            }
        )
    }
}
