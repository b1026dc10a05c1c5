/*
 * Captures everything a third-party login needs, plus the verification answer, so it can be handed
 * out as a no-argument action and run once the risk check passes. Invoking it reports the success
 * and then starts a new LoginManager.appLoginByThirdParty call with the same inputs. The retry's
 * outcome arrives through the original handlers, because they are all passed on.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.internal.report.ReportUtils

/**
 * Success action after third-party login risk verification. loginTypeCode feeds only the report,
 * while loginType drives the retried login.
 */
internal class AppLoginByThirdPartyRiskVerifyRetry(
    private val loginTypeCode: Int,
    private val thirdPartyToken: String,
    private val thirdPartySignInTime: Long,
    private val loginType: LoginType,
    private val verifyParam: String,
    private val onSuccess: (Account, Boolean) -> Unit,
    private val onFailure: (AccountException) -> Unit,
    private val onNeedRiskVerify: (String, String, () -> Unit, () -> Unit) -> Unit,
    private val onNeedProtectiveBan: (String) -> Unit,
    private val onNeedVietnamRealName: (String, () -> Unit, () -> Unit) -> Unit,
    private val onNeedReactive: (String) -> Unit,
    private val onNeedBindEmail: (Account, String, Boolean) -> Unit,
    private val onNeedBindThirdParty: (String) -> Unit,
    private val onNeedAccountBan: (String) -> Unit,
    ) : () -> Unit {

    /**
     * Every invocation sends one report and starts one new login request. The captured values
     * never change, so repeated invocations send identical requests.
     */
    override fun invoke() {
        // Reporting happens before the retry, so the success event is recorded whatever the
        // retried login returns.
        ReportUtils.reportOtherLoginRiskVerifyEndSuccess(loginTypeCode)
        // The retry reuses the original token and sign-in time and adds verifyParam. Passing every
        // callback again means a repeated challenge, ban or bind request still reaches the
        // original handlers.
        LoginManager.appLoginByThirdParty(
            thirdPartyToken = thirdPartyToken,
            thirdPartySignInTime = thirdPartySignInTime,
            loginType = loginType,
            verifyParam = verifyParam,
            onSuccess = onSuccess,
            onFailure = onFailure,
            onNeedRiskVerify = onNeedRiskVerify,
            onNeedProtectiveBan = onNeedProtectiveBan,
            onNeedVietnamRealName = onNeedVietnamRealName,
            onNeedReactive = onNeedReactive,
            onNeedBindEmail = onNeedBindEmail,
            onNeedBindThirdParty = onNeedBindThirdParty,
            onNeedAccountBan = onNeedAccountBan
        )
    }

}
