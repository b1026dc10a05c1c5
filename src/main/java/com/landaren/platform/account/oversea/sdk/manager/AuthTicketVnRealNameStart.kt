/*
 * Starts the Vietnamese real-name step for auth-ticket login. It reports the start, then hands the
 * real-name parameters to onNeedVietnamRealName with a success and a failure callback. The success
 * object gets the same parameters plus every login callback, so it can log in again once the step
 * ends. The failure object only needs the login type code for its report.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.internal.report.ReportUtils

internal class AuthTicketVnRealNameStart(
    private val loginTypeCode: Int,
    private val onNeedVietnamRealName: (String, () -> Unit, () -> Unit) -> Unit,
    private val authTicket: String,
    private val loginType: LoginType,
    private val onSuccess: (Account) -> Unit,
    private val onFailure: (AccountException) -> Unit,
    private val onNeedRiskVerify: (String, String, () -> Unit, () -> Unit) -> Unit,
    private val onNeedProtectiveBan: (String) -> Unit,
    private val onNeedReactive: (String) -> Unit,
    private val onNeedBindEmail: (String) -> Unit,
    private val onNeedAccountBan: (String) -> Unit
) : (String, String) -> Unit {
    // The second argument is not used
    override fun invoke(realNameParams: String, ignored: String) {
        // The start report is sent before onNeedVietnamRealName runs, so it comes ahead of any end
        // report from either result object.
        ReportUtils.reportOtherLoginVNRealnameStart(loginTypeCode)
        onNeedVietnamRealName(
            realNameParams,
            AuthTicketVnRealNameSuccess(
                loginTypeCode, authTicket, loginType, realNameParams, onSuccess, onFailure,
                onNeedRiskVerify, onNeedProtectiveBan, onNeedVietnamRealName,
                onNeedReactive, onNeedBindEmail, onNeedAccountBan
            ),
            AuthTicketVnRealNameFailure(loginTypeCode)
        )
    }
}
