/*
 * Wraps the lambda-based third-party sign-in and register flows behind host callback interfaces.
 * appLoginByThirdParty either passes each LoginManager outcome to the host callback or opens a
 * page itself, and stores the action ticket that a later step needs. registerByThirdParty reads
 * that ticket back. The ticket store in AccountExtensionManager is the only state the two calls
 * share, so register only works after a sign-in that ended in the link-or-register outcome, and a
 * successful register clears the stored ticket.
 */
package com.landaren.platform.account.oversea.sdk.manager

import android.app.Activity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.common.CommonResponse
import com.landaren.platform.account.oversea.sdk.domain.model.AccountApiException
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.domain.model.AccountSystemException
import com.landaren.platform.account.oversea.sdk.manager.callback.IRiskVerifyCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IThirdPartyRegisterCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IThirdPartySignInCallback

/**
 * The deprecated callback-style third-party sign-in and registration, over the same requests as
 * LoginManager.appLoginByThirdParty / ThirdPartyOptimizationManager.registerByThirdParty. Risk
 * verification and real name run here with the activity; the outcomes the host handles itself come
 * as error codes: -20104 reactivate (ticket kept in AccountExtensionManager), -20105 the third-party
 * account must be linked or registered (ticket kept for getActionTicketInfo / registerByThirdParty),
 * -20110 protective ban, -20112 account ban.
 */
object ThirdPartySignInManager {

    /**
     * With a null callback the flow still runs, opens pages and saves tickets; only the reports to
     * the host are dropped. The activity is used only to host the risk verification page.
     */
    fun appLoginByThirdParty(
        activity: Activity,
        thirdPartyType: ThirdPartyType,
        token: String,
        callback: IThirdPartySignInCallback?
    ) {
        // thirdPartySignInTime is the moment this call is made, read from the system clock.
        LoginManager.appLoginByThirdParty(
            thirdPartyToken = token,
            thirdPartySignInTime = System.currentTimeMillis(),
            loginType = thirdPartyType.loginType,
            onSuccess = { account, isRegister -> callback?.onSuccess(account, isRegister) },
            onFailure = { callback?.onFailure(it) },
            onNeedRiskVerify = { actionTicket, _, onVerified, onNotVerified ->
                RiskManager.startWebVerify(
                    activity, actionTicket, thirdPartyType.toRiskVerifyActionType(),
                    object : IRiskVerifyCallback {
                        // A passed verification only resumes the login; the host callback is not
                        // called here.
                        override fun onSuccess() = onVerified()

                        // The login is told verification did not pass before the host gets the
                        // error, so the two hear of it in that order.
                        override fun onFailure(exception: AccountException) {
                            onNotVerified()
                            callback?.onFailure(exception)
                        }

                        // A closed page also ends the login as not verified, but the host hears of
                        // it through onClose with the page's code, not as a failure.
                        override fun onClose(code: Int) {
                            onNotVerified()
                            callback?.onClose(code)
                        }
                    }
                )
            },
            onNeedProtectiveBan = { callback?.onFailure(AccountApiException(-20110, "signInByThirdParty protective ban", it)) },
            onNeedVietnamRealName = { realNameTicket, onVerified, onNotVerified ->
                RealnameManager.startVietnamRealName(realNameTicket, onVerified) {
                    // A failed real-name page is reported the same way: the login is told first
                    // that it was not verified, then the host gets the exception.
                    onNotVerified()
                    callback?.onFailure(it)
                }
            },
            onNeedReactive = {
                AccountExtensionManager.saveReactivateActionTicket(it)
                callback?.onFailure(AccountSystemException(-20104, "account needs reactivation"))
            },
            onNeedBindEmail = { account, bindEmailTicket, isRegister ->
                callback?.onNeedBindEmail(account, bindEmailTicket, isRegister)
            },
            onNeedBindThirdParty = {
                AccountExtensionManager.saveBindThirdPartyActionTicket(it)
                callback?.onFailure(AccountSystemException(-20105, "third-party account must be linked or registered"))
            },
            onNeedAccountBan = { callback?.onFailure(AccountApiException(-20112, "signInByThirdParty account ban", it)) }
        )
    }

    /** Registers a new account for the third-party account of the kept bind-third-party ticket. */
    fun registerByThirdParty(
        thirdPartyType: ThirdPartyType,
        thirdPartyToken: String,
        password: String?,
        callback: IThirdPartyRegisterCallback?
    ) {
        // The in-memory ticket wins; the persisted one is read only when the memory fields or
        // their ticket are null.
        val actionTicket = AccountExtensionManager.getMemoryFields()?.bindThirdPartyActionTicket
            ?: AccountExtensionManager.getBindThirdPartyActionTicket()
        // An empty ticket counts as missing: the host gets -20003 and no request is sent.
        if (actionTicket.isNullOrEmpty()) {
            callback?.onFailure(AccountSystemException(-20003, "no bind third party action ticket"))
            return
        }
        // On success the stored ticket is cleared by saving null before the host is told. A need
        // for a stronger password arrives as a failure with RETCODE_NEED_STRONG_PASSWORD, with the
        // lambda's value attached.
        ThirdPartyOptimizationManager.registerByThirdParty(
            loginType = thirdPartyType.loginType,
            actionTicket = actionTicket,
            thirdPartyToken = thirdPartyToken,
            thirdPartySignInTime = System.currentTimeMillis(),
            password = password,
            onSuccess = {
                AccountExtensionManager.saveBindThirdPartyActionTicket(null)
                callback?.onSuccess(it)
            },
            onFailure = { callback?.onFailure(it) },
            onNeedStrongPassword = {
                callback?.onFailure(AccountApiException(CommonResponse.RETCODE_NEED_STRONG_PASSWORD, "registerByThirdParty", it))
            }
        )
    }
}
