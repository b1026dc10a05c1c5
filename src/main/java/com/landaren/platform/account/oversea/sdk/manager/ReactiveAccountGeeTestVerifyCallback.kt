/*
 * Reacts to a reactivation answer that asks for a captcha check by opening one through
 * RiskManager.startGeeTestVerify on the current activity. It carries every value the retried
 * reactivation needs and passes them to a ReactiveAccountGeeTestVerifySuccessCallback, while the
 * caller's onFailure goes to ReactiveAccountGeeTestVerifyFailureCallback. This forms a loop: a
 * passed check retries LoginManager.reactiveAccount with the same callbacks, and a retry that
 * needs another check comes back through these classes.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.internal.report.ReportUtils

/**
 * Runs a GeeTest check in the SDK itself, unlike ReactiveAccountRiskVerifyCallback, which hands the
 * check to the host.
 */
internal class ReactiveAccountGeeTestVerifyCallback(
    private val riskVerifyRawType: Int,
    private val loginType: LoginType,
    private val thirdPartyToken: String?,
    private val thirdPartySignInTime: Long?,
    private val reactiveActionTicket: String,
    private val onSuccess: (account: Account) -> Unit,
    private val onFailure: (exception: AccountException) -> Unit,
    private val onNeedRiskVerify: (verifyType: String, verifyActionTicket: String, onEndSuccess: () -> Unit, onEndFailure: () -> Unit) -> Unit,
    private val onNeedProtectiveBan: (loginAccountBannedMessage: String) -> Unit,
    private val onNeedVietnamRealName: (verifyActionTicket: String, onEndSuccess: () -> Unit, onEndFailure: () -> Unit) -> Unit
) : Function3<String, String, String, Unit> {
    /**
     * If no activity is resumed, RiskManager calls the failure callback at once with -20009, after
     * the start report has already gone out. verifyParam is not sent to the check; it is kept in
     * the success callback for the retry.
     */
    override fun invoke(verifyActionTicket: String, verifyParam: String, displayableMsg: String) {
        // The start is reported before the check opens; the matching success report comes from
        // ReactiveAccountGeeTestVerifySuccessCallback.
        ReportUtils.reportReactivateRiskVerifyStart(riskVerifyRawType)
        // The login type is mapped to the risk action type the verification expects.
        RiskManager.startGeeTestVerify(
            verifyActionTicket,
            loginType.toRiskVerifyActionType(),
            ReactiveAccountGeeTestVerifySuccessCallback(
                riskVerifyRawType,
                reactiveActionTicket,
                loginType,
                thirdPartyToken,
                thirdPartySignInTime,
                verifyParam,
                onSuccess,
                onFailure,
                onNeedRiskVerify,
                onNeedProtectiveBan,
                onNeedVietnamRealName
            ),
            ReactiveAccountGeeTestVerifyFailureCallback(
                onFailure
            )
        )
    }
}
