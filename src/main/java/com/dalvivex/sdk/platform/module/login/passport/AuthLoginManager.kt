package com.dalvivex.sdk.platform.module.login.passport

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.torvinor.module.passport.platform.os.utils.PassportLogUtil
import com.torvinor.openapi.ComboApplication
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.platform.account.oversea.sdk.AuthData
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.manager.LoginType
import com.landaren.platform.account.oversea.sdk.manager.callback.IBindEmailCallback
import com.landaren.platform.utilities.AESUtils
import com.landaren.platform.utilities.LifecycleIdHelper
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.SchemeActivity
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import com.dalvivex.sdk.platform.trace.MDKOSTracker.LoginEvent
import com.porteos.AccountManager
import com.porteos.ErrorCodeMapping

/**
 * Singleton, so these fields are process-wide and shared between the launch and the later
 * deep-link callback; a second openHoYoLab call overwrites the interface id and pending lifecycle
 * id of the first.
 */
object AuthLoginManager {
    /**
     * Interface id of the most recent openHoYoLab caller, later passed to afterLogin by
     * onLoginSuccess; empty until the first launch.
     */
    var uiInterfaceId: String = ""
    /**
     * Gate for handleHoYoLabScheme, where any value other than Authing rejects the deep link; in
     * the shown code it is set only to Authing, in openHoYoLab.
     */
    var authState: AuthState = AuthState.Other
    var isHoYoLabDisplayed: Boolean = false
    /**
     * Lifecycle id sent with the last launch; the callback's lifecycleId query parameter must
     * equal it, and it is cleared after a match.
     */
    private var pendingLifecycleId: String? = null

    /**
     * 抽出方法，用于唤起 HoYoLab APP
     */
    fun openHoYoLab(interfaceId: String) {
        // Both are set before any check, so every exit from this method, including the failure
        // paths below, leaves the new interface id stored.
        authState = AuthState.Authing
        uiInterfaceId = interfaceId
        MDKOSTracker.trackLogin(LoginEvent.TYPE_HOYOLAB, LoginEvent.STAGE_START_THIRD_LOGIN)

        val passportPlatform = PassportOSHelper.passportPlatform()
        // Null when no passport platform is available; null and empty keys both take the early
        // return.
        val authKey = passportPlatform?.hoyolabAuthorizeKey()
        // With no authorize key no request is sent; this path records no failure and leaves
        // authState as Authing.
        if (authKey.isNullOrEmpty()) {
            PassportLogUtil.e("AuthLoginManager, authorizedKey is null or empty")
            return
        } else {
            // Same scheme as isHoYoLabInstalled, so both resolve against the same handler.
            val scheme = "hoyolabauth://signin"
            val uri = Uri.parse(scheme)
            val gameId = SDKInfo.gameBiz()
            val lifecycleId = LifecycleIdHelper.getLoginLifecycleId()
            // Remembered here so handleHoYoLabScheme can compare it with the lifecycleId that
            // comes back on the deep link; the same id also travels inside AuthData.
            pendingLifecycleId = lifecycleId
            val entrancePackageName = ComboApplication.getContext().packageName
            // createTime is the launch time in epoch milliseconds, sent as a decimal string.
            val timeStamp = System.currentTimeMillis()
            val authData = AuthData(
                gameCode = gameId,
                lifecycleId = lifecycleId,
                entrancePackageName = entrancePackageName,
                authorizedKey = authKey,
                createTime = timeStamp.toString()
            )
            PassportLogUtil.d("AuthLoginManager, openHoYoLab, uri: $uri")
            PassportLogUtil.d("AuthLoginManager, openHoYoLab, authData: $authData")

            // AuthData travels as a Serializable extra under the key authData, so the receiving
            // app has to read it with that key.
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                val bundle = Bundle().apply {
                    putSerializable("authData", authData)
                }
                putExtras(bundle)
                // NEW_TASK with CLEAR_TASK starts the target in a fresh task, clearing any
                // existing task of that activity first.
                flags = (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            val currentActivity = ComboApplication.getCurrentActivity()
            if (currentActivity != null) {
                // Null means no installed app handles the scheme, so the user gets the install
                // hint and a failure is tracked instead of a launch.
                if (intent.resolveActivity(currentActivity.packageManager) == null) {
                    PassportLogUtil.i("AuthLoginManager, openHoYoLab, resolveActivity is null")
                    ReplaceableUIManager.showToast(OSTools.getString("check_hoyolab_installed"))
                    trackLoginFailure()
                } else {
                    PassportLogUtil.i("AuthLoginManager, openHoYoLab start activity")
                    // HoYoLab 授权完成后通过 deep link 回调
                    SchemeActivity().registerDeepLinkListener("auth") { uri ->
                        handleHoYoLabScheme(uri)
                    }
                    // The deep-link listener is registered just before startActivity, so it is in
                    // place when the app answers.
                    currentActivity.startActivity(intent)
                }
            } else {
                PassportLogUtil.i("AuthLoginManager, openHoYoLab, activity is null")
                // With no foreground activity to launch from, only a failure is tracked; no toast
                // is shown.
                trackLoginFailure()
            }
        }
    }

    /**
     * 抽出方法，用于校验是否安装 HoYoLab APP
     */
    fun isHoYoLabInstalled(): Boolean {
        val scheme = "hoyolabauth://signin"
        val uri = Uri.parse(scheme)
        // Same intent as openHoYoLab but without extras or flags, so the answer matches whether
        // openHoYoLab would find a handler.
        val intent = Intent(Intent.ACTION_VIEW, uri)
        val currentActivity = ComboApplication.getCurrentActivity()
        return if (currentActivity != null) {
            val result = intent.resolveActivity(currentActivity.packageManager) != null
            PassportLogUtil.i("AuthLoginManager, isHoYoLabInstalled, result: $result")
            result
        } else {
            PassportLogUtil.e("AuthLoginManager, isHoYoLabInstalled, activity is null")
            // Without a current activity there is no PackageManager to ask here, so the method
            // reports false.
            false
        }
    }

    /**
     * 抽出方法，处理 HoYoLab APP 返回的授权结果
     */
    internal fun handleHoYoLabScheme(uri: Uri?) {
        // Checks run in the order state, host, ticket, lifecycle id; each failure shows the
        // game_auth_failed toast, tracks a failure and returns without changing authState.
        if (authState != AuthState.Authing) {
            PassportLogUtil.d("AuthLoginManager, auth state is not authing")
            ReplaceableUIManager.showToast(OSTools.getString("game_auth_failed"))
            trackLoginFailure()
            PassportLogUtil.e("AuthLoginManager, auth state is not authing", logTag = "passport/login/auth")
            return
        }
        // A link whose host is anything but auth, for example signin, is rejected the same way as
        // a null uri.
        if (uri == null || uri.host != "auth") {
            PassportLogUtil.d("AuthLoginManager, uri is null")
            ReplaceableUIManager.showToast(OSTools.getString("game_auth_failed"))
            trackLoginFailure()
            PassportLogUtil.e("AuthLoginManager, uri is null", logTag = "passport/login/auth")
            return
        }
        val actionTicket = uri.getQueryParameter("actionTicket")
        // Only a missing parameter is rejected; an empty actionTicket value passes on to
        // decryption.
        if (actionTicket == null) {
            PassportLogUtil.d("AuthLoginManager, action ticket is null")
            ReplaceableUIManager.showToast(OSTools.getString("game_auth_failed"))
            trackLoginFailure()
            PassportLogUtil.e("AuthLoginManager, action ticket is null", logTag = "passport/login/auth")
            return
        }
        // Decryption runs before the lifecycle id is checked, so it also runs for links that the
        // next checks reject.
        val decryptedActionTicket = AESUtils.decrypt(actionTicket)

        val lifecycleIdMsg = uri.getQueryParameter("lifecycleId")
        if (lifecycleIdMsg == null) {
            PassportLogUtil.d("AuthLoginManager, lifecycleId is null")
            ReplaceableUIManager.showToast(OSTools.getString("game_auth_failed"))
            trackLoginFailure()
            PassportLogUtil.e("AuthLoginManager, lifecycleId is null", logTag = "passport/login/auth")
            return
        }
        val expectedLifecycleId = pendingLifecycleId
        // A missing pending id also fails, so a link that arrives before any launch, or a second
        // link after a successful match, cannot start a login.
        if (expectedLifecycleId.isNullOrEmpty() || lifecycleIdMsg != expectedLifecycleId) {
            PassportLogUtil.d("AuthLoginManager, lifecycleId mismatch")
            ReplaceableUIManager.showToast(OSTools.getString("game_auth_failed"))
            trackLoginFailure()
            PassportLogUtil.e("AuthLoginManager, lifecycleId mismatch", logTag = "passport/login/auth")
            return
        }
        // Cleared before the network login starts, so a repeated deep link fails the check above
        // even while this login is still running.
        pendingLifecycleId = null

        MDKOSTracker.trackLogin(LoginEvent.TYPE_HOYOLAB, LoginEvent.STAGE_LOGIN)
        loginWithAuthTicket(decryptedActionTicket)
    }

    /**
     * Shows a loading dialog, then maps each outcome of loginByAuthTicket to success, failure
     * tracking, or a follow-up page or dialog.
     */
    private fun loginWithAuthTicket(ticket: String) {
        PassportLogUtil.d("AuthLoginManager, loginWithAuthTicket")
        // 显示 loading
        val passportProgressHelper = PassportProgressHelper()
        passportProgressHelper.showProgressWithLoading(OSTools.getString("login_request"))
        // Every terminal callback hides the loading shown here.
        PassportOSHelper.passportPlatform()?.loginByAuthTicket(
            authTicket = ticket,
            loginType = LoginType.AUTHTICKET.HOYOLAB,
            onSuccess = {
                passportProgressHelper.hideProgressWithLoading()
                onLoginSuccess()
            },
            onFailure = { displayMsg ->
                passportProgressHelper.hideProgressWithLoading()
                trackLoginFailure()
                onLoginFailure(displayMsg)
            },
            onNeedBindEmail = { bindEmailTicket ->
                passportProgressHelper.hideProgressWithLoading()
                // The login finishes once the bind-email page closes, as for a third-party login.
                PassportOSHelper.getPassportWebHelper()?.showBindEmailWeb(bindEmailTicket, false, object : IBindEmailCallback {
                    // Every close code counts as success; the value passed to onClose is not
                    // inspected.
                    override fun onClose(code: Int) = onLoginSuccess()
                })
            },
            onNeedVietnamRealName = { _, _, _ ->
                passportProgressHelper.hideProgressWithLoading()
                PassportLogUtil.i("AuthLoginManager riskLoginInfo")
            },
            onNeedProtectiveBan = { displayMsg ->
                passportProgressHelper.hideProgressWithLoading()
                trackLoginFailure()
                PassportLogUtil.i(
                    "PassportAccountLoginPresenter onNeedProtectiveBan",
                    logTag = "passport/login/auth"
                )
                PassportDialogHelper.showProtectiveBanDialog(displayMsg, {
                    // The dialog's action sends the user to the forgot-password flow.
                    PassportLoginManager.forgotPassword()
                })
            },
            onNeedAccountBan = { displayMsg ->
                passportProgressHelper.hideProgressWithLoading()
                trackLoginFailure()
                PassportLogUtil.i(
                    "PassportAccountLoginPresenter onNeedAccountBan",
                    logTag = "passport/login/auth"
                )
                PassportDialogHelper.showAccountBanDialog(
                    displayMsg
                )
            },
            onNeedRiskVerify = { _, _, _, _ ->
                passportProgressHelper.hideProgressWithLoading()
                PassportLogUtil.i("AuthLoginManager refreshCaptcha")
            },
            onNeedReactivate = {
                passportProgressHelper.hideProgressWithLoading()
                trackLoginFailure()
                PassportLogUtil.i(
                    "PassportAccountLoginPresenter onBannedByDefault"
                )
            }
        )
    }

    /**
     * 使用 authTicket 登录成功
     */
    internal fun onLoginSuccess() {
        // Reached from a direct success and from closing the bind-email page; it uses
        // uiInterfaceId from the latest launch and the account that AccountManager currently
        // holds.
        MDKOSTracker.trackLogin(LoginEvent.TYPE_HOYOLAB, LoginEvent.STAGE_LOGIN_SUCCESS)
        PassportLoginManager.afterLogin(
            AccountManager.getCurrentAccountEntity(), uiInterfaceId, "auth",
            loginType = LoginEvent.TYPE_HOYOLAB
        )
    }

    /**
     * 使用 authTicket 登录失败埋点
     */
    internal fun trackLoginFailure() {
        // Shared failure marker, called from the launch failures, every rejected deep link, and
        // the failure, ban and reactivate callbacks.
        MDKOSTracker.trackLogin(LoginEvent.TYPE_HOYOLAB, LoginEvent.STAGE_LOGIN_FAILED)
    }

    /**
     * 使用 authTicket 登录失败
     */
    internal fun onLoginFailure(exception: AccountException) {
        // When the mapping yields null, no toast is shown; the failure was already tracked by the
        // caller in loginWithAuthTicket.
        val toastMessage = ErrorCodeMapping.exceptionToToastMessage(exception)
        if (toastMessage != null) {
            ReplaceableUIManager.showToast(toastMessage)
        }
    }
}
