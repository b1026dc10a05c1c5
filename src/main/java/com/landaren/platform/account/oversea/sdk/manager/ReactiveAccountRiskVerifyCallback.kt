/*
 * When a reactivation answer asks for risk verification, hands the verify action ticket and the
 * displayable message to the host's onNeedRiskVerify, together with two Function0 hooks. The
 * success hook holds everything needed to retry LoginManager.reactiveAccount with verifyParam, and
 * the failure hook only reports. The host decides when to call either hook, so nothing more
 * happens in the reactivation until it does.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException

/**
 * Handles a reactivation response that asks for risk verification by handing the check to the host
 * through onNeedRiskVerify.
 */
internal class ReactiveAccountRiskVerifyCallback(
    private val onNeedRiskVerify: (verifyType: String, verifyActionTicket: String, onEndSuccess: () -> Unit, onEndFailure: () -> Unit) -> Unit,
    private val riskVerifyRawType: Int,
    private val reactiveActionTicket: String,
    private val loginType: LoginType,
    private val thirdPartyToken: String?,
    private val thirdPartySignInTime: Long?,
    private val onSuccess: (account: Account) -> Unit,
    private val onFailure: (exception: AccountException) -> Unit,
    private val onNeedProtectiveBan: (loginAccountBannedMessage: String) -> Unit,
    private val onNeedVietnamRealName: (verifyActionTicket: String, onEndSuccess: () -> Unit, onEndFailure: () -> Unit) -> Unit
) : Function3<String, String, String, Unit> {
    /**
     * verifyParam is not given to the host; it is held in the success callback for the retried
     * reactivation. On failure only the end is reported.
     */
    override fun invoke(verifyActionTicket: String, verifyParam: String, displayableMsg: String) {
        // Both hooks are built fresh for each answer, so each retry carries the verifyParam of the
        // answer that asked for it.
        onNeedRiskVerify(
            verifyActionTicket,
            displayableMsg,
            ReactiveAccountRiskVerifySuccessCallback(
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
            ReactiveAccountRiskVerifyFailureCallback(
                riskVerifyRawType
            )
        )
    }
}
