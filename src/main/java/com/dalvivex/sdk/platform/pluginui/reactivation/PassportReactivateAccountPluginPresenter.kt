/*
 * Reactivates an account through the passport platform instead of the base presenter's ticket
 * request, with a loading indicator shown while the call runs. It reads the pending risk-verify
 * action type from PassportOSHelper and clears it, so that value serves one reactivation only. On
 * success it closes the plugin UI and passes the current account to
 * PassportLoginManager.afterLogin. On failure it tracks the failure and picks a path by error
 * code: a dialog that can lead to password recovery, a route back, or a mapped toast.
 */
package com.dalvivex.sdk.platform.pluginui.reactivation

import com.landaren.platform.account.oversea.sdk.RiskVerifyActionType
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.manager.callback.IReactivateCallback
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.torvinor.module.passport.platform.os.utils.PassportLogUtil
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.module.login.LoginTrackerHelper
import com.dalvivex.sdk.platform.module.login.passport.PassportDialogHelper
import com.dalvivex.sdk.platform.module.login.passport.PassportLoginManager
import com.dalvivex.sdk.platform.module.login.passport.PassportProgressHelper
import com.dalvivex.sdk.platform.router.MDKOSRouter
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import com.dalvivex.sdk.platform.trace.MDKOSTracker.ActiveEvent
import com.porteos.AccountManager
import com.porteos.ErrorCodeMapping

class PassportReactivateAccountPluginPresenter : ReactivateAccountPluginPresenter() {
    override fun reactivate() {
        MDKOSTracker.trackActive(ActiveEvent.STAGE_ACTIVE)
        // Falls back to TYPE_PWD_ACCOUNT when no type was set, and clearing the shared value right
        // after reading it keeps a later reactivation from reusing it.
        val type = PassportOSHelper.riskVerifyActionType ?: RiskVerifyActionType.TYPE_PWD_ACCOUNT
        PassportOSHelper.riskVerifyActionType = null

        // Both callbacks capture this one helper, so each branch hides the same indicator that was
        // shown here.
        val helper = PassportProgressHelper()
        helper.showProgressWithLoading(OSTools.getString("login_request"))

        PassportOSHelper.passportPlatform()?.reactivateAccount(
            0,
            type,
            object : IReactivateCallback {
                override fun onSuccess(account: Account) {
                    helper.hideProgressWithLoading()
                    // The country comes from the account passed to the callback, and it is added
                    // before the success event is tracked.
                    LoginTrackerHelper.addCountryCommonParam(account.country)
                    MDKOSTracker.trackActive(ActiveEvent.STAGE_ACTIVE_SUCCESS)
                    ReplaceableUIManager.getInterfaceEvent(interfaceId).closeUI()
                    // The account handed on comes from AccountManager rather than from the
                    // callback argument.
                    val currentAccount = AccountManager.getCurrentAccountEntity()
                    PassportLoginManager.afterLogin(
                        currentAccount,
                        interfaceId,
                        "reactivate plugin",
                        false,
                        LoginTrackerHelper.getReactivateLoginMethod()
                    )
                }

                override fun onFailure(exception: AccountException) {
                    helper.hideProgressWithLoading()
                    MDKOSTracker.trackActive(ActiveEvent.STAGE_ACTIVE_FAILURE)
                    PassportLogUtil.i("PassportReactivateAccountPluginPresenter onFailure ${exception.code} ${exception.message}")
                    // Each branch runs only after the indicator is hidden and the failure is
                    // tracked.
                    when(exception.code){
                        -20110 -> {
                            // The dialog gets two actions: the first starts forgotPassword for the
                            // stored reactivation account name, using an empty string when there
                            // is none, and that flow either routes back or closes this plugin UI;
                            // the second routes back.
                            PassportDialogHelper.showProtectiveBanDialog(exception.displayMsg,
                                {
                                    PassportLoginManager.forgotPassword(PassportOSHelper.getReactivateAccountName()?: ""
                                        ,{
                                            MDKOSRouter.backFromReactivateAccount()
                                        }, {
                                            ReplaceableUIManager.getInterfaceEvent(interfaceId)
                                                .closeUI()
                                        })
                                },
                                {
                                    MDKOSRouter.backFromReactivateAccount()
                                }
                            )
                        }
                        -20452, -20453, -20451 -> {
                            MDKOSRouter.backFromReactivateAccount()
                        }
                        else -> {
                            // The mapping may return null, and in that case no toast is shown.
                            val message = ErrorCodeMapping.exceptionToToastMessage(exception)
                            message?.let { ReplaceableUIManager.showToast(it) }
                        }
                    }
                }
            }
        )
    }

}
