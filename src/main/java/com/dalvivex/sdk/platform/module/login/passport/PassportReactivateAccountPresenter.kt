/*
 * Restores an account flagged for reactivation and routes the user onward based on how the
 * passport platform responds. The presenter takes a one-shot risk-verify action type from
 * PassportOSHelper, shows a loading indicator and asks the platform to reactivate. On success it
 * tracks the outcome and hands the current account to the normal post-login path. On failure it
 * always hides the indicator, then sends some error codes to a dialog or back to account login and
 * turns the rest into a toast.
 */
package com.dalvivex.sdk.platform.module.login.passport

import com.torvinor.module.passport.platform.os.utils.PassportLogUtil
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.platform.account.oversea.sdk.RiskVerifyActionType
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.manager.callback.IReactivateCallback
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.module.login.LoginTrackerHelper
import com.dalvivex.sdk.platform.module.login.ReactivateAccountActivity
import com.dalvivex.sdk.platform.module.login.ReactivateAccountPresenter
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import com.dalvivex.sdk.platform.trace.MDKOSTracker.ActiveEvent
import com.porteos.AccountManager
import com.porteos.ErrorCodeMapping

class PassportReactivateAccountPresenter(activity: ReactivateAccountActivity) :
    ReactivateAccountPresenter(activity) {

    val activity: ReactivateAccountActivity = activity


    override fun reactivate() {
        MDKOSTracker.trackActive(ActiveEvent.STAGE_ACTIVE)
        // The stored action type is consumed once: it falls back to TYPE_PWD_ACCOUNT when unset
        // and is cleared right away, so a later reactivation never reuses a stale value.
        val riskVerifyActionType = PassportOSHelper.riskVerifyActionType ?: RiskVerifyActionType.TYPE_PWD_ACCOUNT
        PassportOSHelper.riskVerifyActionType = null

        val helper = PassportProgressHelper()
        helper.showProgressWithLoading(OSTools.getString("login_request"))

        val passportPlatform = PassportOSHelper.passportPlatform()
        passportPlatform?.reactivateAccount(
            0,
            riskVerifyActionType,
            object : IReactivateCallback {
                // The progress indicator is hidden before anything else on both outcomes, because
                // the next steps may open other screens or dialogs.
                override fun onSuccess(account: Account) {
                    helper.hideProgressWithLoading()
                    LoginTrackerHelper.addCountryCommonParam(account.country)
                    MDKOSTracker.trackActive(ActiveEvent.STAGE_ACTIVE_SUCCESS)
                    // The post-login step gets the entity currently held by AccountManager, not
                    // the Account passed to this callback; the callback's account only supplies
                    // the country for tracking.
                    val accountEntity = AccountManager.getCurrentAccountEntity()
                    PassportLoginManager.afterLogin(
                        accountEntity,
                        null,
                        "reactivate",
                        false,
                        LoginTrackerHelper.getReactivateLoginMethod()
                    )
                }

                override fun onFailure(exception: AccountException) {
                    helper.hideProgressWithLoading()
                    MDKOSTracker.trackActive(ActiveEvent.STAGE_ACTIVE_FAILURE)
                    PassportLogUtil.i(
                        "PassportReactivateAccountPresenter onFailure ${exception.code} ${exception.message}"
                    )
                    // Error codes pick the recovery path, and every path returns to account login
                    // with the reactivating account name prefilled, or an empty string when none
                    // is known.
                    when (exception.code) {
                        -20110 -> {
                            // The dialog takes two actions: the first starts password recovery and
                            // returns to account login once that flow calls back, and the second
                            // returns there directly.
                            PassportDialogHelper.showProtectiveBanDialog(exception.displayMsg, {
                                PassportLoginManager.forgotPassword(PassportOSHelper.getReactivateAccountName() ?: "", {
                                    PassportLoginManager.back2AccountLogin(PassportOSHelper.getReactivateAccountName() ?: "", false)
                                })
                            }, {
                                PassportLoginManager.back2AccountLogin(PassportOSHelper.getReactivateAccountName() ?: "", false)
                            })
                        }

                        -20451, -20452, -20453 -> {
                            PassportLoginManager.back2AccountLogin(PassportOSHelper.getReactivateAccountName() ?: "", false)
                        }

                        else -> {
                            // A toast appears only when the mapping yields a message; otherwise
                            // the failure is just logged and tracked.
                            val message = ErrorCodeMapping.exceptionToToastMessage(exception)
                            if (message != null) {
                                ReplaceableUIManager.showToast(message)
                            }
                        }
                    }
                }
            }
        )
    }
}
