/*
 * Coordinates passport logins started from an account list or from a third-party provider token.
 * An account-list pick either sends a guest-login request with signed fields, for type 3, or asks
 * the passport platform to verify the stored uid. A third-party sign-in maps the type code to a
 * provider, records the attempt, shows a progress indicator and then handles the callback outcome.
 * Success and bind-email outcomes pass AccountManager's current account to
 * PassportLoginManager.afterLogin. Failures clear that account, fall back to the account-login UI
 * and branch on the error code. The passport platform is fetched from PassportOSHelper on each
 * call and may be null, which each flow checks before use.
 */
package com.dalvivex.sdk.platform.module.login.passport

import android.os.Handler
import android.os.Looper
import com.torvinor.module.passport.platform.os.utils.PassportLogUtil
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.plugin.ui.BridgeProxyUIEvent
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.manager.ThirdPartyType
import com.landaren.platform.account.oversea.sdk.manager.callback.IBindEmailCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IThirdPartySignInCallback
import com.landaren.platform.account.oversea.sdk.manager.toRiskVerifyActionType
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.UIEventCoordinator
import com.dalvivex.sdk.platform.common.http.ApiContract
import com.dalvivex.sdk.platform.common.utils.HttpCompleteUtils
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.module.login.LoginTrackerHelper
import com.dalvivex.sdk.platform.router.MDKOSRouter
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import com.dalvivex.sdk.platform.trace.MDKOSTracker.AccountBanEvent
import com.dalvivex.sdk.platform.trace.MDKOSTracker.LoginEvent
import com.porteos.AccountManager
import rx.subscriptions.CompositeSubscription

/**
 * DESCRIPTION: 通行证相关登陆通用方法
 */
object PassportLoginHelper {

    fun selectUIVerifyLogin(
        accountEntity: AccountEntity?,
        guestLoginModel: ApiContract.GuestLogin,
        compositeSubscription: CompositeSubscription,
        interfaceId: String?,
        closePage: () -> Unit
    ) {
        // A null entity only logs and returns, so closePage is never called and no UI changes.
        if (accountEntity == null) {
            PassportLogUtil.e(
                "selectUi accountEntity is null",
                logTag = "passport/login/verify/selectUI"
            )
            return
        }
        // The country parameter is recorded before branching, so both the guest and the uid-verify
        // paths carry it.
        LoginTrackerHelper.addCountryCommonParam(accountEntity.country)
        // type 3: guest account
        if (accountEntity.type == 3) {
            // Only client and device form the base request, while g_version goes to completeSign
            // in a separate map of fields to verify.
            val requestData = hashMapOf(
                "client" to SDKInfo.getClientType(),
                "device" to SdkConfig.getInstance().gameConfig.deviceId
            )
            val needVerifyFieldMap = mutableMapOf(
                "g_version" to SDKInfo.getCallerInfo().gameVersion
            )
            val signRequestData = HttpCompleteUtils.completeSign(requestData.toMutableMap(), needVerifyFieldMap)
            val guestLoginSubscription =
                guestLoginModel.guestLogin(signRequestData)
                    .subscribe(SelectUIVerifySubscriber(closePage))
            // Adding the subscription to the caller's composite ties the request to the caller's
            // lifetime, so clearing that composite unsubscribes the guest login.
            compositeSubscription.add(guestLoginSubscription)
        } else {
            val passportPlatform = PassportOSHelper.passportPlatform()
            // Without a platform the non-guest path opens the oversea account-login UI instead,
            // and closePage is not called.
            if (passportPlatform == null) {
                PassportLogUtil.e(
                    "selectUi passportPlatform is null",
                    logTag = "passport/login/verify/selectUI"
                )
                ReplaceableUIManager
                    .getInterfaceEvent("Login.OverseaAccountLogin")
                    .showUI()
                return
            }
            // The same progress helper, entity, interfaceId and closePage go to
            // SelectUIVerifyCallback, which receives the verification result.
            val progressHelper = PassportProgressHelper()
            //正在登陆
            progressHelper.showProgressWithLoading()
            passportPlatform.accountListSignInVerify(
                accountEntity.uid,
                SelectUIVerifyCallback(progressHelper, accountEntity, interfaceId, closePage)
            )
        }
    }

    fun thirdPartyLogin(
        type: Int,
        token: String,
        autoLogin: Boolean,
        interfaceId: String,
        trackType: Int,
        onComplete: () -> Unit
    ) {
        PassportLogUtil.d("thirdPartyLogin $type $autoLogin")
        // Provider codes are fixed: 4 is Google, 5 is Facebook and 6 is Twitter. For example, type
        // 7 gives null, which is logged, onComplete runs and the method returns.
        val platform = when (type) {
            4 -> ThirdPartyType.GOOGLE
            5 -> ThirdPartyType.FACEBOOK
            6 -> ThirdPartyType.TWITTER
            else -> null
        }
        // Tracking runs before the provider and platform checks, so unsupported types and a
        // missing platform are still counted as login attempts.
        if (autoLogin) {
            MDKOSTracker.trackAutoLogin(trackType, trackType, LoginEvent.STAGE_LOGIN)
        } else {
            MDKOSTracker.trackLogin(trackType, LoginEvent.STAGE_LOGIN)
        }
        if (platform == null) {
            PassportLogUtil.e(
                "thirdPartyLogin platform is null",
                logTag = "passport/login/third"
            )
            onComplete.invoke()
            return
        }
        // Both trackers are built once from trackType and later invoked with autoLogin from inside
        // the callback.
        val trackLoginFailure = TrackLoginFailure(trackType)
        val trackLoginSuccess = TrackLoginSuccess(trackType)

        val passportPlatform = PassportOSHelper.passportPlatform()
        if (passportPlatform == null) {
            PassportLogUtil.e(
                "thirdPartyLogin passportPlatform is null",
                logTag = "passport/login/third"
            )
            // Only automatic logins fall back to the account-login UI here; a manual attempt just
            // completes.
            if (autoLogin) {
                handleAutoLoginFailureUI(interfaceId)
            }
            onComplete.invoke()
            return
        }
        val progressHelper = PassportProgressHelper()
        //正在登陆
        progressHelper.showProgressWithLoading(OSTools.getString("login_request"))

        passportPlatform.signInByThirdParty(platform, token, object : IThirdPartySignInCallback {
            // The progress indicator is hidden and onComplete runs before the bind-email page
            // opens. Success is tracked only when that page closes, whatever the close code.
            override fun onNeedBindEmail(account: Account, bindEmailTicket: String, isNewRegister: Boolean) {
                progressHelper.hideProgressWithLoading()
                onComplete.invoke()
                PassportOSHelper.getPassportWebHelper()?.showBindEmailWeb(bindEmailTicket, false, object : IBindEmailCallback {
                    override fun onClose(code: Int) {
                        PassportLogUtil.i("thirdPartyLogin showBindEmailWeb onClose $code", logTag = "passport/login/third")
                        trackLoginSuccess(autoLogin)
                        // Posting to the main looper makes afterLogin run on the UI thread
                        // whichever thread delivers onClose. The account is read from
                        // AccountManager at close time, and the source is tagged "third_bind".
                        Handler(Looper.getMainLooper()).post {
                            PassportLoginManager.afterLogin(
                                    AccountManager.getCurrentAccountEntity(),
                                    interfaceId,
                                    "third_bind",
                                    isNewRegister,
                                    trackType
                            )
                        }
                    }
                })
            }

            // Hides progress, completes and tracks success before handing off to afterLogin with
            // the "third" source tag.
            override fun onSuccess(account: Account, isNewRegister: Boolean) {
                progressHelper.hideProgressWithLoading()
                PassportLogUtil.d("thirdPartyLogin onSuccess")
                onComplete.invoke()
                trackLoginSuccess(autoLogin)
                PassportLoginManager.afterLogin(
                    AccountManager.getCurrentAccountEntity(),
                    interfaceId,
                    "third",
                    isNewRegister,
                    trackType
                )
            }

            override fun onFailure(exception: AccountException) {
                progressHelper.hideProgressWithLoading()
                onComplete.invoke()
                trackLoginFailure(autoLogin)
                // The current account is cleared and the account-login UI reopened for every
                // failure code, automatic or not, before the code-specific handling.
                AccountManager.clearCurrentAccount(false)
                handleAutoLoginFailureUI(interfaceId)
                // -20104 routes to reactivation, -20110 shows a protective-ban dialog, -20112
                // shows an account-ban dialog, and any other code shows a delayed toast.
                when (exception.code) {
                    -20104 -> {
                        PassportLogUtil.i(
                            "thirdPartyLogin reactivate ${exception.code} ${exception.message}",
                            logTag = "passport/login/third"
                        )
                        //重新激活账号直接跳转
                        UIEventCoordinator.getInstance().registerReactivationUIFlow()
                        // The risk-verify action type comes from the resolved provider, and the
                        // reactivation tracker gets both the mapped login type and the raw
                        // trackType before navigation.
                        PassportOSHelper.setRiskVerifyActionType(platform.toRiskVerifyActionType())
                        LoginTrackerHelper.setReactivateLoginType(
                            LoginTrackerHelper.getTrackerType(type, false)
                        )
                        LoginTrackerHelper.setReactivateLoginMethod(trackType)
                        MDKOSRouter.gotoReactivateAccount("com.dalvivex.sdk.platform.module.login.AccountLoginActivity")
                    }

                    -20110 -> {
                        PassportLogUtil.i(
                            "thirdPartyLogin protective ban ${exception.code} ${exception.message}",
                            logTag = "passport/login/third"
                        )
                        // The dialog's action callback starts the forgot-password flow.
                        PassportDialogHelper.showProtectiveBanDialog(
                            exception.displayMsg,
                            {
                                PassportLoginManager.forgotPassword()
                            }
                        )
                    }
                    -20112 -> {
                        PassportLogUtil.i(
                            "thirdPartyLogin account ban ${exception.code} ${exception.message}",
                            logTag = "passport/login/third"
                        )
                        // The ban reveal is tracked before the dialog is shown.
                        MDKOSTracker.trackAccountBan(AccountBanEvent.STAGE_REVEAL)
                        PassportDialogHelper.showAccountBanDialog(exception.displayMsg)
                    }
                    else -> {
                        PassportLogUtil.e(
                            "thirdPartyLogin onFailure ${exception.code} ${exception.message}",
                            logTag = "passport/login/third"
                        )
                        onLoginFailureToast(exception)
                    }
                }
            }
        })
    }

    /**
     * Closes the screen named by interfaceId, registers the login UI flow and shows the oversea
     * account-login screen. It is also called from onFailure for manual logins.
     */
    fun handleAutoLoginFailureUI(interfaceId: String) {
        ReplaceableUIManager.getInterfaceEvent(interfaceId).closeUI()
        UIEventCoordinator.getInstance().registerLoginUIFlow()
        ReplaceableUIManager
            .getInterfaceEvent("Login.OverseaAccountLogin")
            .showUI()
        // The account-login reveal is tracked only when the resolved UI event is a
        // BridgeProxyUIEvent.
        if (ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin") is BridgeProxyUIEvent) {
            MDKOSTracker.trackLogin(LoginEvent.TYPE_ACCOUNT, LoginEvent.STAGE_REVEAL)
        }
    }
    //失败时toast
    private fun onLoginFailureToast(exception: AccountException) {
        // The toast task is posted to the main looper with a 300 ms delay, so it runs on the UI
        // thread after the failure UI changes above have been made.
        Handler(Looper.getMainLooper()).postDelayed(
            LoginFailureToastTask(exception), 300L)
    }
}
