/*
 * Chooses the first login screen from the saved passport state and hands every successful passport
 * sign-in to LoginManager.afterLogin. login picks one of three paths: a silent token check of a
 * still signed-in account, the saved-account list, or the account login page. forgotPassword and
 * back2AccountLogin are side exits used by the ban dialog and the reactivation page.
 */
package com.dalvivex.sdk.platform.module.login.passport

import android.os.Bundle
import com.landaren.combo.plugin.ui.BridgeProxyUIEvent
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.manager.callback.IForgotPasswordCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.ITokenSignInCallback
import com.torvinor.module.passport.platform.os.utils.PassportLogUtil
import com.torvinor.openapi.ComboApplication
import com.landaRen.support.utils.PreferenceTools
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.module.login.LoginManager
import com.dalvivex.sdk.platform.module.login.LoginTrackerHelper
import com.dalvivex.sdk.platform.pluginui.selectaccount.SelectAccountComboUIEvent
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import com.dalvivex.sdk.platform.trace.MDKOSTracker.LoginEvent
import com.porteos.AccountManager

/**
 * Game login through the account SDK (passport): the passport branch of LoginManager.login, and the finish of
 * every passport sign-in.
 */
object PassportLoginManager {

    fun login() {
        // LoginManager.afterLogin only proceeds while logining is set.
        LoginManager.getInstance().logining = true
        val passportPlatform = PassportOSHelper.passportPlatform()
        // When this stored flag is true, the silent path is skipped even if passport still has a
        // current account.
        val isLogout = PreferenceTools.getBoolean(ComboApplication.getContext(), "login_status_os")
        // The silent path needs a platform, no logout flag and a current passport account. If any
        // of them is missing, control falls through to the saved-account check.
        if (passportPlatform != null && !isLogout && passportPlatform.getCurrentAccount() != null) {
            // A signed-in passport account that was not logged out: verify its token and log in silently.
            ReplaceableUIManager.getInterfaceEvent("Common.Loading").showUI()
            passportPlatform.autoSignInVerify(object : ITokenSignInCallback {
                override fun onSuccess(account: Account) {
                    val accountEntity = AccountManager.getCurrentAccountEntity()
                    LoginTrackerHelper.addCountryCommonParam(accountEntity?.country)
                    afterLogin(
                        accountEntity, "Common.Loading", "auto",
                        loginType = LoginTrackerHelper.getTrackerType(accountEntity?.type ?: 2, true)
                    )
                }

                override fun onFailure(exception: AccountException) {
                    PassportLogUtil.e("PassportLoginManager autoSignInVerify ${exception.code} ${exception.message}")
                    // Clears the account whose token failed, then shows the mapped error toast and
                    // lets PassportLoginHelper replace the loading UI.
                    AccountManager.clearCurrentAccount(false)
                    LoginFailureToastTask(exception).run()
                    PassportLoginHelper.handleAutoLoginFailureUI("Common.Loading")
                }
            })
        } else if (LoginManager.getInstance().accountEntityDao.countByTypes(2, 3) > 0) {
            // The saved accounts (passport accounts and guests) make up the account list.
            SelectAccountComboUIEvent.prepareUI()
            ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountListLogin").showUI()
        } else {
            ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin").showUI()
            // The reveal stage is tracked only when the login event is a BridgeProxyUIEvent; other
            // implementations go untracked here.
            if (ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin") is BridgeProxyUIEvent) {
                MDKOSTracker.trackLogin(LoginEvent.TYPE_ACCOUNT, LoginEvent.STAGE_REVEAL)
            }
        }
    }

    /**
     * Finishes a passport sign-in with the game SDK's pipeline. pageMode is the UI to close (null finishes the SDK
     * activity); zoneKey names the sign-in path for the log.
     */
    fun afterLogin(
        accountEntity: AccountEntity?,
        pageMode: String?,
        zoneKey: String,
        isNewRegister: Boolean = false,
        loginType: Int
    ) {
        // isNewRegister and loginType are only written to this log; neither one reaches
        // LoginManager.
        PassportLogUtil.i("PassportLoginManager afterLogin $zoneKey loginType $loginType new $isNewRegister")
        // With no entity there is nothing to hand to LoginManager, so the sign-in ends with only
        // the error log.
        if (accountEntity == null) {
            PassportLogUtil.e("PassportLoginManager afterLogin $zoneKey: no current account")
            return
        }
        // Passes false where the guest path passes isDeviceGrantRequired, so this call never asks
        // for a device grant.
        LoginManager.getInstance().afterLogin(false, false, false, true, accountEntity, pageMode, null)
    }

    /** Opens the forgot-password page; onSuccess runs when the password was reset, onClose when the page closed. */
    fun forgotPassword(accountName: String = "", onSuccess: (() -> Unit)? = null, onClose: (() -> Unit)? = null) {
        // getPassportWebHelper may return null; then no page opens and neither callback runs.
        PassportOSHelper.getPassportWebHelper()?.showForgotPasswordWeb(accountName, object : IForgotPasswordCallback {
            override fun onSuccess() {
                onSuccess?.invoke()
            }

            // The close code is dropped, and onClose runs for every code.
            override fun onClose(code: Int) {
                onClose?.invoke()
            }
        })
    }

    /** Leaves the reactivation page for the account login page, prefilled with the account name. */
    fun back2AccountLogin(accountName: String, autoLogin: Boolean) {
        PassportLogUtil.i("PassportLoginManager back2AccountLogin autoLogin $autoLogin")
        // Finishes the current SDK page before opening the account login, with the name under the
        // "account_name" key; autoLogin is only logged.
        ComboApplication.finishCurrentSDKActivity()
        LoginManager.getInstance().accountLogin(null, Bundle().apply { putString("account_name", accountName) })
    }
}
