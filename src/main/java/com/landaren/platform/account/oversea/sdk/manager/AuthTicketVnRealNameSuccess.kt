/*
 * Runs after the Vietnamese real-name step succeeds during auth-ticket login. It reports the
 * success for the login type code, then calls LoginManager.appLoginByAuthTicket again with the
 * same ticket, login type and callbacks, now adding realNameParam. Because each callback is handed
 * back unchanged, the repeated login reports its outcome through the same callbacks the first
 * attempt used.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.internal.report.ReportUtils

internal class AuthTicketVnRealNameSuccess(
    private val loginTypeCode: Int,
    private val authTicket: String,
    private val loginType: LoginType,
    private val realNameParams: String,
    private val onSuccess: (Account) -> Unit,
    private val onFailure: (AccountException) -> Unit,
    private val onNeedRiskVerify: (String, String, () -> Unit, () -> Unit) -> Unit,
    private val onNeedProtectiveBan: (String) -> Unit,
    private val onNeedVietnamRealName: (String, () -> Unit, () -> Unit) -> Unit,
    private val onNeedReactive: (String) -> Unit,
    private val onNeedBindEmail: (String) -> Unit,
    private val onNeedAccountBan: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        // The success report goes out before the login is repeated, so it is recorded even if the
        // repeated login later fails.
        ReportUtils.reportOtherLoginVNRealnameEndSuccess(loginTypeCode)
        // Retry the login with the real-name result; the risk verification arguments keep their defaults
        LoginManager.appLoginByAuthTicket(
            authTicket, loginType,
            realNameParam = realNameParams, onSuccess = onSuccess, onFailure = onFailure,
            onNeedRiskVerify = onNeedRiskVerify, onNeedProtectiveBan = onNeedProtectiveBan,
            onNeedVietnamRealName = onNeedVietnamRealName, onNeedReactive = onNeedReactive,
            onNeedBindEmail = onNeedBindEmail, onNeedAccountBan = onNeedAccountBan
        )
    }
}
