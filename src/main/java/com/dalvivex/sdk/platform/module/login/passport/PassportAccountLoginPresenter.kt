/*
 * Handles password sign-in and related login actions for the passport module, building on
 * AccountLoginPresenter. check validates the input, shows a loading indicator and calls the
 * passport platform's signIn. The sign-in callback then routes the result: success records
 * tracking and hands the current account to PassportLoginManager.afterLogin, while failures are
 * split by error code into ban dialogs, a reactivation flow, or a toast through onLoginFailure.
 * Every method first consults the shared companion RuntimeDirector. When it claims that method's
 * index, the method forwards its arguments to it and returns without running its own body.
 */
package com.dalvivex.sdk.platform.module.login.passport

import com.torvinor.module.passport.platform.os.utils.PassportLogUtil
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.landaren.platform.account.oversea.sdk.RiskVerifyActionType
import com.landaren.platform.account.oversea.sdk.data.remote.entity.common.CommonResponse
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.manager.callback.IBindEmailCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.ISignInCallback
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.UIEventCoordinator
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.module.login.AccountLoginPresenter
import com.dalvivex.sdk.platform.module.login.LoginTrackerHelper
import com.dalvivex.sdk.platform.router.MDKOSRouter
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import com.dalvivex.sdk.platform.trace.MDKOSTracker.LoginEvent
import com.porteos.AccountManager
import com.porteos.ErrorCodeMapping

/**
 * Passport 登录模块
 */
class PassportAccountLoginPresenter : AccountLoginPresenter() {

    companion object {
        /**
         * Shared by all instances. While it is null, every method skips the redirect check and
         * runs its own body. Each method uses a fixed index, from 0 for check up to 5 for
         * onSuccess, when asking isRedirect and calling invocationDispatch.
         */
        @JvmField
        var m__m: RuntimeDirector? = null
    }

    override fun check(username: String?, password: String?) {
        m__m?.let { rd ->
            if (rd.isRedirect(0)) {
                rd.invocationDispatch(0, this, username, password)
                return
            }
        }
        PassportLogUtil.d("PassportAccountLoginPresenter check")
        // Tracking runs before validation, so an attempt with an empty field is still recorded as
        // a login-stage event.
        MDKOSTracker.trackLogin(LoginEvent.TYPE_ACCOUNT, LoginEvent.STAGE_LOGIN)
        // username 为空
        if (username.isNullOrEmpty()) {
            // The username is checked first, so when both fields are empty only the username toast
            // appears and the password is never examined.
            ReplaceableUIManager.showToast(OSTools.getString("username_empty"), "negative")
            return
        }
        // password 为空
        if (password.isNullOrEmpty()) {
            ReplaceableUIManager.showToast(OSTools.getString("password_empty"), "negative")
            return
        }
        // Runs when the sign-in request ends without success
        val checkFinished = {}

        // This runs only from the onSuccess callback. It reads the account from AccountManager
        // rather than using the Account passed to onSuccess. newAccount may be null, and its
        // nullable country is passed on unchanged.
        val afterSuccessfulLogin = {
            val newAccount = AccountManager.getCurrentAccountEntity()
            LoginTrackerHelper.addCountryCommonParam(newAccount?.country)

            // 登录接口成功
            MDKOSTracker.trackLogin(LoginEvent.TYPE_ACCOUNT, LoginEvent.STAGE_LOGIN_SUCCESS)

            PassportLoginManager.afterLogin(
                newAccount,
                pageMode = "Login.OverseaAccountLogin",
                zoneKey = "password",
                loginType = LoginEvent.TYPE_ACCOUNT
            )
        }
        // A new helper is created for each check call and captured by the callback object below.
        // All four callback methods hide the loading indicator as their first step.
        val progressHelper = PassportProgressHelper()
        progressHelper.showProgressWithLoading(OSTools.getString("login_request"))
        PassportOSHelper.passportPlatform()?.signIn(
            username,
            password,
            object : ISignInCallback {
                override fun onCancel(code: Int) {
                    progressHelper.hideProgressWithLoading()
                    PassportLogUtil.i(
                        "PassportAccountLoginPresenter onCancel $code",
                        null,
                        null,
                        "passport/login/pwd"
                    )
                    checkFinished()
                }

                override fun onFailure(exception: AccountException) {
                    progressHelper.hideProgressWithLoading()
                    checkFinished()
                    // The Long code is narrowed to Int before matching. checkFinished has already
                    // run by this point, whatever branch is taken. For example, a code equal to
                    // -20110 or to CommonResponse.RETCODE_PROTECTIVE_BAN reaches the same
                    // protective-ban branch.
                    when (exception.code.toInt()) {
                        -20112 -> {
                            PassportLogUtil.i(
                                "PassportAccountLoginPresenter account ban ${
                                exception.code} ${exception.message}",
                                null,
                                null,
                                "passport/login/third"
                            )
                            // Only displayMsg reaches the user. The code and message go to the
                            // log.
                            PassportDialogHelper.showAccountBanDialog(exception.displayMsg)
                        }
                        -20110,
                        CommonResponse.RETCODE_PROTECTIVE_BAN -> {
                            PassportLogUtil.i(
                                "PassportAccountLoginPresenter protective ban ${
                                exception.code} ${exception.message}",
                                null,
                                null,
                                "passport/login/pwd"
                            )
                            // The second argument runs PassportLoginManager.forgotPassword with
                            // the username that was entered in check.
                            PassportDialogHelper.showProtectiveBanDialog(exception.displayMsg, {
                                PassportLoginManager.forgotPassword(username)
                            })
                        }
                        -20104 -> {
                            PassportLogUtil.i(
                                "PassportAccountLoginPresenter gotoReactivateAccount ${
                                exception.code} ${exception.message}",
                                null,
                                null,
                                "passport/login/pwd"
                            )
                            // The reactivation UI flow is registered and the current account is
                            // cleared first. The shared PassportOSHelper fields and the tracker's
                            // reactivation login type and method are then set before routing.
                            // AccountLoginActivity is passed by its class name as a string.
                            UIEventCoordinator.getInstance().registerReactivationUIFlow()
                            // false signs the account out in memory and on this device only, not on the server.
                            AccountManager.clearCurrentAccount(false)
                            PassportOSHelper.riskVerifyActionType = RiskVerifyActionType.TYPE_PWD_ACCOUNT
                            PassportOSHelper.reactivateAccountName = username
                            LoginTrackerHelper.setReactivateLoginType(LoginEvent.TYPE_ACCOUNT)
                            LoginTrackerHelper.setReactivateLoginMethod(LoginEvent.TYPE_ACCOUNT)

                            MDKOSRouter.gotoReactivateAccount(
                                "com.dalvivex.sdk.platform.module.login.AccountLoginActivity"
                            )
                        }
                        else -> {
                            PassportLogUtil.e(
                                "PassportAccountLoginPresenter onFailure ${
                                    exception.code
                                } ${exception.message}",
                                null,
                                null,
                                "passport/login/pwd"
                            )
                            // Every code not matched above ends here. onLoginFailure may show
                            // nothing if no toast message maps to the exception.
                            onLoginFailure(exception)
                        }
                    }
                }

                override fun onSuccess(account: Account) {
                    progressHelper.hideProgressWithLoading()
                    PassportLogUtil.d("PassportAccountLoginPresenter onSuccess")
                    // Progress is hidden before the post-login work starts, so afterLogin runs
                    // with the indicator already gone.
                    afterSuccessfulLogin()
                }

                /**
                 * 绑定邮箱回调，弹起网页让用户完成绑定
                 */
                override fun onBindEmail(account: Account, bindEmailTicket: String?) {
                    progressHelper.hideProgressWithLoading()
                    // A null ticket is replaced with an empty string before the page opens.
                    PassportOSHelper.passportWebHelper?.showBindEmailWeb(
                        bindEmailTicket ?: "",
                        true,
                        object : IBindEmailCallback {
                            override fun onSuccess(account: Account) {
                            }

                            override fun onFailure(exception: AccountException) {
                            }

                            override fun onCancel() {
                            }
                        }
                    )
                }
            }
        )
    }

    override fun thirdPartyLogin(type: Int, token: String, autoLogin: Boolean) {
        m__m?.let { rd ->
            if (rd.isRedirect(1)) {
                rd.invocationDispatch(
                    1,
                    this,
                    type, token, autoLogin
                )
                return
            }
        }
        // Delegates the whole flow and passes this presenter's interfaceId. The tracker type is
        // derived from both the login type and the autoLogin flag. The trailing lambda re-enables
        // clicking through setClickable(true).
        PassportLoginHelper.thirdPartyLogin(
            type,
            token,
            autoLogin,
            interfaceId,
            LoginTrackerHelper.getTrackerType(type, autoLogin)
        ) {
            setClickable(true)
        }
    }

    fun onLoginFailure(exception: AccountException?) {
        m__m?.let { rd ->
            if (rd.isRedirect(2)) {
                rd.invocationDispatch(2, this, exception)
                return
            }
        }
        // Both the exception and the mapped message may be null. A null message means no toast is
        // shown, so a failure can pass silently.
        val toastMessage = ErrorCodeMapping.exceptionToToastMessage(exception)
        if (toastMessage != null) {
            ReplaceableUIManager.showToast(toastMessage)
        }
    }

    override fun saveGuestAccountEntity(account: AccountEntity) {
        m__m?.let { rd ->
            if (rd.isRedirect(3)) {
                rd.invocationDispatch(3, this, account)
                return
            }
        }
        // The AccountEntity is first converted into guest form by
        // AccountManager.toGuestAccountEntity. That converted value is what gets stored.
        AccountManager.saveGuestAccount(AccountManager.toGuestAccountEntity(account))
    }

    override fun login(username: String?, password: String?, id: String?, challenge: String?, seccode: String?, validate: String?) {
        m__m?.let { rd ->
            if (rd.isRedirect(4)) {
                rd.invocationDispatch(4, this, username, password, id, challenge, seccode, validate)
                return
            }
        }
    }

    override fun onSuccess(result: String?) {
        m__m?.let { rd ->
            if (rd.isRedirect(5)) {
                rd.invocationDispatch(5, this, result)
                return
            }
        }
    }

}
