/*
 * Handles a risk-verification request during auth-ticket login by starting a GeeTest check with
 * the auth-ticket action type. Every login callback is captured here so that the retry object
 * receives them together with the ticket, login type and verifyParam. The failure handler gets
 * only onFailure.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.RiskVerifyActionType
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException

internal class AuthTicketRiskVerifyHandler(
    private val authTicket: String,
    private val loginType: LoginType,
    private val onSuccess: (Account) -> Unit,
    private val onFailure: (AccountException) -> Unit,
    private val onNeedRiskVerify: (String, String, () -> Unit, () -> Unit) -> Unit,
    private val onNeedProtectiveBan: (String) -> Unit,
    private val onNeedVietnamRealName: (String, () -> Unit, () -> Unit) -> Unit,
    private val onNeedReactive: (String) -> Unit,
    private val onNeedBindEmail: (String) -> Unit,
    private val onNeedAccountBan: (String) -> Unit
) : (String, String, String) -> Unit {
    override fun invoke(verifyActionTicket: String, verifyParam: String, displayableMsg: String) {
        // displayableMsg is not passed on. The verify ticket starts the check, and verifyParam
        // travels only inside the retry object.
        RiskManager.startGeeTestVerify(
            verifyActionTicket,
            RiskVerifyActionType.TYPE_AUTH_TICKET,
            AppLoginByAuthTicketVerifyRetry(
                authTicket, loginType, verifyParam, onSuccess, onFailure, onNeedRiskVerify,
                onNeedProtectiveBan, onNeedVietnamRealName, onNeedReactive, onNeedBindEmail, onNeedAccountBan
            ),
            AppLoginByAuthTicketVerifyFailureHandler(onFailure)
        )
    }
}
