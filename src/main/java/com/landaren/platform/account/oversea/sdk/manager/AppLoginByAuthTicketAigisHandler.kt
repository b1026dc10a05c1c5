/*
 * Turns a captcha challenge from the auth-ticket login into a GeeTest run. When invoked, it starts
 * the standard GeeTest check with an AppLoginByAuthTicketGeeTestCallback built from the same
 * ticket, login type and handlers. A passed captcha then retries the login with the aigis result,
 * and a failed or cancelled one ends in onFailure.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.data.remote.entity.verify.AigisEntity
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException

// Starts the GeeTest captcha and retries the login with the resulting aigis data.
internal class AppLoginByAuthTicketAigisHandler(
    private val authTicket: String,
    private val loginType: LoginType,
    private val onSuccess: (account: Account) -> Unit,
    private val onFailure: (exception: AccountException) -> Unit,
    private val onNeedRiskVerify: (display: String, verify: String, doRetryByRiskVerifyTicket: () -> Unit, doWhenNeedRetryFailed: () -> Unit) -> Unit,
    private val onNeedProtectiveBan: (msg: String) -> Unit,
    private val onNeedVietnamRealName: (content: String, openUrl: () -> Unit, doWhenRealNameCertifyFailed: () -> Unit) -> Unit,
    private val onNeedReactive: (resurrectionTicket: String) -> Unit,
    private val onNeedBindEmail: (bindEmailTicket: String) -> Unit,
    private val onNeedAccountBan: (banMessage: String) -> Unit
) : (AigisEntity?, String, String) -> Unit {

    /**
     * geetestVer and the third string are ignored; only the entity, which may be null, reaches
     * GeeTest.
     */
    override fun invoke(aigisEntity: AigisEntity?, geetestVer: String, unused: String) {
        // A new callback is built on each call, so every captcha run reports to its own instance.
        GeeTestManager.startGeeTestStandard(
            aigisEntity,
            AppLoginByAuthTicketGeeTestCallback(
                authTicket,
                loginType,
                onSuccess,
                onFailure,
                onNeedRiskVerify,
                onNeedProtectiveBan,
                onNeedVietnamRealName,
                onNeedReactive,
                onNeedBindEmail,
                onNeedAccountBan
            )
        )
    }
}
