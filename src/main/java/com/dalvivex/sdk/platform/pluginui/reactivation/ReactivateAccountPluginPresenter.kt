/*
 * Reactivates the temporarily held account by sending its reactivation ticket through the model
 * for the "Login.Reactivation" plugin, then finishes login with the returned entity. The request
 * is a subscription stored in compositeSubscription alongside the presenter's others. Tracking
 * records the start, success and failure stages, and the failure path defers to the subscriber's
 * own error handling. Subclasses may replace reactivate entirely, as the passport presenter does.
 */
package com.dalvivex.sdk.platform.pluginui.reactivation

import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.dalvivex.sdk.platform.common.http.PhoneLoginEntityProgressSubscriber
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.PhoneLoginEntity
import com.dalvivex.sdk.platform.module.login.LoginManager
import com.dalvivex.sdk.platform.module.login.LoginTrackerHelper
import com.dalvivex.sdk.platform.pluginui.base.BasePluginPresenter
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import com.dalvivex.sdk.platform.trace.MDKOSTracker.ActiveEvent

open class ReactivateAccountPluginPresenter :
    BasePluginPresenter<ReactivateAccountPluginPresenter, ReactivateAccountPluginModel>(
        "Login.Reactivation", ReactivateAccountPluginModel()
    ) {

    open fun reactivate() {
        MDKOSTracker.trackActive(ActiveEvent.STAGE_ACTIVE)
        val tempAccount = SdkConfig.getInstance().tempAccountEntity
        // With no temp account, nothing is requested and no success or failure event follows the
        // start event.
        if (tempAccount != null) {
            // The !! throws a NullPointerException if mModel is null.
            val reactivateAccount = mModel!!.reactivateAccount(tempAccount.reactivateTicket)
                .subscribe(object : PhoneLoginEntityProgressSubscriber() {
                    override fun call0(phoneLoginEntity: PhoneLoginEntity) {
                        LoginTrackerHelper.addCountryCommonParam(tempAccount.country)
                        MDKOSTracker.trackActive(ActiveEvent.STAGE_ACTIVE_SUCCESS)
                        // The converted account then has its type, loginAccount and
                        // thirdPartyToken overwritten from the temp account, so these keep the
                        // values it held rather than those in the response.
                        val account = phoneLoginEntity.account.toAccount()
                        account.type = tempAccount.type
                        account.loginAccount = tempAccount.loginAccount
                        account.thirdPartyToken = tempAccount.thirdPartyToken
                        ReplaceableUIManager.getInterfaceEvent(interfaceId).closeUI()
                        // Only isDeviceGrantRequired comes from the response; the other flags are
                        // fixed.
                        LoginManager.getInstance().afterLogin(
                            false,
                            phoneLoginEntity.isDeviceGrantRequired,
                            false,
                            true,
                            account,
                            interfaceId,
                            null
                        )
                    }

                    override fun handleOnError(throwable: Throwable) {
                        MDKOSTracker.trackActive(ActiveEvent.STAGE_ACTIVE_FAILURE)
                        // Tracking first and then calling super keeps the subscriber's default
                        // error handling.
                        super.handleOnError(throwable)
                    }

                    // Gives the same login_request string that the passport presenter shows in its
                    // loading indicator.
                    override fun getNoticeText(): String {
                        return OSTools.getString("login_request")
                    }
                })
            compositeSubscription.add(reactivateAccount)
        }
    }

}
