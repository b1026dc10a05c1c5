/*
 * Function0 handed to the host as the hook for a passed risk check during reactivation. When
 * called, it reports the end of verification as a success, then sends the reactivation again
 * through LoginManager.reactiveAccount. The retry uses the saved reactivation ticket, login type,
 * third-party token and sign-in time, plus the verifyParam carried by the answer that asked for
 * verification. It keeps no state of its own beyond these values, so each call sends another
 * report and another retry.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.internal.report.ReportUtils

/**
 * Retries the reactivation with the verify param once the risk verification has passed.
 */
internal class ReactiveAccountRiskVerifySuccessCallback(
    private val riskVerifyRawType: Int,
    private val reactiveActionTicket: String,
    private val loginType: LoginType,
    private val thirdPartyToken: String?,
    private val thirdPartySignInTime: Long?,
    private val verifyParam: String,
    private val onSuccess: (account: Account) -> Unit,
    private val onFailure: (exception: AccountException) -> Unit,
    private val onNeedRiskVerify: (verifyType: String, verifyActionTicket: String, onEndSuccess: () -> Unit, onEndFailure: () -> Unit) -> Unit,
    private val onNeedProtectiveBan: (loginAccountBannedMessage: String) -> Unit,
    private val onNeedVietnamRealName: (verifyActionTicket: String, onEndSuccess: () -> Unit, onEndFailure: () -> Unit) -> Unit
) : Function0<Unit> {
    /**
     * The success report is sent before the retry starts, so it counts the passed check whatever
     * the retry returns.
     */
    override fun invoke() {
        ReportUtils.reportReactivateRiskVerifyEndSuccess(riskVerifyRawType)
        // The same callbacks are handed on, so a retry that again asks for verification, a ban or
        // real name re-enters this same chain.
        LoginManager.reactiveAccount(
            reactiveActionTicket,
            loginType,
            thirdPartyToken,
            thirdPartySignInTime,
            verifyParam = verifyParam,
            onSuccess = onSuccess,
            onFailure = onFailure,
            onNeedRiskVerify = onNeedRiskVerify,
            onNeedProtectiveBan = onNeedProtectiveBan,
            onNeedVietnamRealName = onNeedVietnamRealName
        )
    }
}
