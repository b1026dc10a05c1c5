/*
 * Turns a GeeTest verify request during a third-party login into a retry: it starts the GeeTest
 * check through RiskManager and, once that passes, calls LoginManager.appLoginByThirdParty again
 * with the verify param. The instance holds the token, sign-in time, login type and every result
 * handler, and hands them on unchanged so a later round can branch the same way.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException

/**
 * All constructor values are forwarded as they are to the retry, so the handler set stays the same
 * across repeated verification rounds.
 */
internal class AppLoginByThirdPartyGeeTestVerify(
    private val loginType: LoginType,
    private val thirdPartyToken: String,
    private val thirdPartySignInTime: Long,
    private val onSuccess: (Account, Boolean) -> Unit,
    private val onFailure: (exception: AccountException) -> Unit,
    private val onNeedRiskVerify:
        (verifyActionTicket: String, displayableMsg: String, onVerifySourceChange: () -> Unit, onNeedDownGrade: () -> Unit) -> Unit,
    private val onNeedProtectiveBan: (displayableMsg: String) -> Unit,
    private val onNeedVietnamRealName: (verifyParam: String, onSuccess: () -> Unit, onCancel: () -> Unit) -> Unit,
    private val onNeedReactive: (String) -> Unit,
    private val onNeedBindEmail: (account: Account, verifyUrl: String, isBindGoogleEmail: Boolean) -> Unit,
    private val onNeedBindThirdParty: (type: String) -> Unit,
    private val onNeedAccountBan: (displayableMsg: String) -> Unit,
) : (String, String, String) -> Unit {
    /**
     * Only the ticket and verifyParam are read; displayableMsg is ignored.
     */
    override fun invoke(verifyActionTicket: String, verifyParam: String, displayableMsg: String) {
        // The login type is mapped to a risk action type for the check; the first lambda runs on a
        // pass and the second on a failure.
        RiskManager.startGeeTestVerify(
            verifyActionTicket,
            loginType.toRiskVerifyActionType(),
            {
                // Retry the login with the verification result once GeeTest passes
                LoginManager.appLoginByThirdParty(
                    thirdPartyToken,
                    thirdPartySignInTime,
                    loginType,
                    verifyParam,
                    null,
                    onSuccess,
                    onFailure,
                    onNeedRiskVerify,
                    onNeedProtectiveBan,
                    onNeedVietnamRealName,
                    onNeedReactive,
                    onNeedBindEmail,
                    onNeedBindThirdParty,
                    onNeedAccountBan
                )
            },
            {
                // A GeeTest failure goes straight to the caller's onFailure, so no retry is made
                // and the login ends here.
                onFailure(it)
            }
        )
    }
}
