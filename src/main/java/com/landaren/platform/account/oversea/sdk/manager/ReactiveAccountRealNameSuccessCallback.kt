/*
 * Runs after the Vietnam real-name step of a reactivation passes. It reports the end as a success,
 * then calls LoginManager.reactiveAccount again with the saved reactivation ticket, login type and
 * third-party values, now adding the real-name ticket as realNameParam. The caller's success,
 * failure, risk-verify, ban and real-name handlers are handed on, so the retried request's answer
 * is routed to the same handlers as the first attempt.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.internal.report.ReportUtils

/**
 * Retries the reactivation with the real name ticket once the Vietnam real name check has passed.
 */
internal class ReactiveAccountRealNameSuccessCallback(
    private val riskVerifyRawType: Int,
    private val reactiveActionTicket: String,
    private val loginType: LoginType,
    private val thirdPartyToken: String?,
    private val thirdPartySignInTime: Long?,
    private val realNameActionTicket: String,
    private val onSuccess: (account: Account) -> Unit,
    private val onFailure: (exception: AccountException) -> Unit,
    private val onNeedRiskVerify: (type: String, realNameActionTicket: String, onEndSuccess: () -> Unit, onEndFailure: () -> Unit) -> Unit,
    private val onNeedProtectiveBan: (msg: String) -> Unit,
    private val onNeedVietnamRealName: (realNameActionTicket: String, onEndSuccess: () -> Unit, onEndFailure: () -> Unit) -> Unit
) : Function0<Unit> {
    /**
     * The passed real name check is reported before retrying, whatever the retry returns.
     */
    override fun invoke() {
        // realNameActionTicket is the real-name ticket from the answer; it is a different value
        // from the reactivation ticket held in reactiveActionTicket.
        ReportUtils.reportReactivateVNRealnameEndSuccess(riskVerifyRawType)
        // Only the real name ticket is passed by name; verifyParam keeps its default, so this
        // retry carries no risk verify param.
        LoginManager.reactiveAccount(
            reactiveActionTicket,
            loginType,
            thirdPartyToken,
            thirdPartySignInTime,
            realNameParam = realNameActionTicket,
            onSuccess = onSuccess,
            onFailure = onFailure,
            onNeedRiskVerify = onNeedRiskVerify,
            onNeedProtectiveBan = onNeedProtectiveBan,
            onNeedVietnamRealName = onNeedVietnamRealName
        )
    }
}
