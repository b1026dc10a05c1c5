/*
 * Receives the result of a GeeTest captcha raised during password login. On success it reports the
 * captcha end with the GeeTest version, then calls LoginManager.appLoginByPassword again. That
 * call reuses the same username, password and login type, adds the aigis result and passes every
 * callback it holds. On failure or cancel it reports a failed captcha end and turns the code into
 * an AccountException for onFailure. No method changes state, so each one only reads the
 * constructor values.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.internal.constant.geeCode2Exception
import com.landaren.platform.account.oversea.sdk.internal.report.ReportUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module

/**
 * 登录方式：密码
 */
class PasswordLoginGeeTestCallback(
    private val geetestVer: String,
    private val username: String,
    private val password: String,
    private val loginType: LoginType,
    private val onSuccess: (Account) -> Unit,
    private val onFailure: (AccountException) -> Unit,
    private val onNeedRiskVerify: (String, String, () -> Unit, () -> Unit) -> Unit,
    private val onNeedProtectiveBan: (String) -> Unit,
    private val onNeedVietnamRealName: (String, () -> Unit, () -> Unit) -> Unit,
    private val onNeedReactive: (String) -> Unit,
    private val onNeedBindEmail: (Account, String) -> Unit,
    private val onNeedSetPassword: (String) -> Unit,
    private val onWrongAccountPassword: (String) -> Unit,
    private val onNeedAccountBan: (String) -> Unit
) : GeeTestManager.AigisCallback {
    override fun onSuccess(aigis: String?) {
        LogUtils.i(
            "appLoginByPassword, onNeedCaptchaResponse, GeeTestManager startCheckAigis onSuccess", null,
            "LoginManager", "porteOSNonUI/signIn/captcha", Module.API
        )
        // The nullable aigis value goes to the repeated login unchanged, after the success report.
        ReportUtils.reportSignInCaptchaEndSuccess("geetest", geetestVer)
        // Retry the login with the captcha result
        LoginManager.appLoginByPassword(
            username, password, loginType, aigis, onSuccess = onSuccess, onFailure = onFailure,
            onNeedRiskVerify = onNeedRiskVerify, onNeedProtectiveBan = onNeedProtectiveBan,
            onNeedVietnamRealName = onNeedVietnamRealName, onNeedReactive = onNeedReactive,
            onNeedBindEmail = onNeedBindEmail, onNeedSetPassword = onNeedSetPassword,
            onWrongAccountPassword = onWrongAccountPassword, onNeedAccountBan = onNeedAccountBan
        )
    }

    override fun onFailed(code: Int, msg: String) {
        // onFailed and onCancel both build their exception with geeCode2Exception. onFailed keeps
        // the GeeTest message, while onCancel passes an empty one.
        val exception = geeCode2Exception(code, msg)
        LogUtils.i(
            "appLoginByPassword, onNeedCaptchaResponse, GeeTestManager startCheckAigis onFailure ${exception.displayMsg}",
            null, "LoginManager", "porteOSNonUI/signIn/captcha", Module.API
        )
        ReportUtils.reportSignInCaptchaEndFailure("geetest", geetestVer)
        onFailure(exception)
    }

    override fun onCancel(code: Int) {
        // A cancel is reported exactly like a failure, with the same report call and GeeTest
        // version.
        ReportUtils.reportSignInCaptchaEndFailure("geetest", geetestVer)
        onFailure(geeCode2Exception(code, ""))
    }
}
