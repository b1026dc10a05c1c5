/*
 * Handles a Vietnam real-name requirement that comes up during account reactivation. When invoked
 * with an action ticket, it reports the start and passes that ticket to the real-name step. With
 * the ticket it passes a success callback that carries the whole reactivation state forward, and a
 * failure callback that knows only the risk verify type.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.internal.report.ReportUtils

/**
 * 重激活账号越南实名回调
 */
internal class ReactiveAccountVietnamRealNameCallback(
    private val riskVerifyRawType: Int,
    private val onNeedVietnamRealName: (realNameActionTicket: String, onSuccess: () -> Unit, onFailure: () -> Unit) -> Unit,
    private val reactiveActionTicket: String,
    private val loginType: LoginType,
    private val thirdPartyToken: String?,
    private val thirdPartySignInTime: Long?,
    private val onSuccess: (Account) -> Unit,
    private val onFailure: (AccountException) -> Unit,
    private val onNeedRiskVerify: (String, String, () -> Unit, () -> Unit) -> Unit,
    private val onNeedProtectiveBan: (String) -> Unit,
) :
    (String, String) -> Unit {

    /**
     * The second argument is ignored. Only the first ticket reaches the real-name step and the
     * success callback.
     */
    override fun invoke(actionTicket: String, ignore: String) {
        ReportUtils.reportReactivateVNRealnameStart(riskVerifyRawType)

        // The same actionTicket goes to the real-name step and into the success callback.
        // onNeedVietnamRealName itself is also handed to the success callback.
        onNeedVietnamRealName(
            actionTicket,
            ReactiveAccountRealNameSuccessCallback(
                riskVerifyRawType,
                reactiveActionTicket,
                loginType,
                thirdPartyToken,
                thirdPartySignInTime,
                actionTicket,
                onSuccess,
                onFailure,
                onNeedRiskVerify,
                onNeedProtectiveBan,
                onNeedVietnamRealName
            ),
            ReactiveAccountRealNameFailureCallback(riskVerifyRawType)
        )
    }
}
