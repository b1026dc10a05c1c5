package com.torvinor.module.passport.platform.os

import com.landaren.platform.account.oversea.sdk.RiskVerifyActionType
import com.landaren.platform.account.oversea.sdk.manager.callback.IBindEmailCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IEmailRegisterCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IForgotPasswordCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IRiskVerifyCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.ITwitterSignInWebCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IVNRealnameCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.UserCenterWebViewAction

/**
 * Web page entry points for the passport module. Most callbacks default to null, so a page can be
 * opened without observing its result.
 */
interface IPassportOSWebHelper {

    /**
     * Open the specified web page
     *
     * @param url
     * Destination url
     * @param isOpenNewWindow
     * Whether to open the page in a new window (default: false)
     */
    fun openWebPage(
        url: String,
        isOpenNewWindow: Boolean = false
    )

    /** Email registration web page */
    fun showEmailRegisterWeb(callback: IEmailRegisterCallback? = null)

    /** Forgot-password web page */
    fun showForgotPasswordWeb(accountName: String = "", callback: IForgotPasswordCallback? = null)

    /** User Center Web page */
    fun showUserCenterWeb(callback: ((UserCenterWebViewAction) -> Unit)? = null)

    /**
     * Unlike registration and forgot-password, binding an email requires both a ticket and a
     * non-null callback.
     */
    fun showBindEmailWeb(
        bindEmailTicket: String,
        isAccountPwd: Boolean,
        callback: IBindEmailCallback
    )

    /**
     * The callback is optional; passing none opens the sign-in page without receiving its outcome.
     */
    fun showTwitterSignInWeb(callback: ITwitterSignInWebCallback? = null)

    /** Vietnam Real Name Verification Web */
    fun showVNRealnameWeb(actionTicket: String , callback: IVNRealnameCallback)

    /** Risk Validation Web */
    fun showRiskVerifyWeb(actionTicket: String,actionType: RiskVerifyActionType, callback: IRiskVerifyCallback)
}
