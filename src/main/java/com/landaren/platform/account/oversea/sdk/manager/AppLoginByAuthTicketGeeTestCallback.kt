/*
 * Receives the outcome of a GeeTest captcha run for the auth-ticket login. On a pass it logs and
 * calls LoginManager.appLoginByAuthTicket again with the aigis result and every handler it was
 * built with. On a failure or cancel, geeCode2Exception turns the code into an AccountException,
 * which is sent to onFailure.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.internal.constant.geeCode2Exception
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module

/**
 * The type is public but the constructor is internal, so only this module can create one.
 */
class AppLoginByAuthTicketGeeTestCallback internal constructor(
    private val authTicket: String,
    private val loginType: LoginType,
    private val onSuccess: (account: Account) -> Unit,
    private val onFailure: (exception: AccountException) -> Unit,
    private val onNeedRiskVerify: (display: String, verify: String, doRetryByRiskVerifyTicket: () -> Unit, doWhenNeedRetryFailed: () -> Unit) -> Unit,
    private val onNeedProtectiveBan: (msg: String) -> Unit,
    private val onNeedVietnamRealName: (content: String, openUrl: () -> Unit, doWhenRealNameCertifyFailed: () -> Unit) -> Unit,
    private val onNeedReactive: (resurrectionTicket: String) -> Unit,
    private val onNeedBindEmail: (bindEmailTicket: String) -> Unit,
    private val onNeedAccountBan: (banMessage: String) -> Unit
) : GeeTestManager.AigisCallback {

    override fun onSuccess(aigis: String?) {
        LogUtils.i(
            msg = "appLoginByPassword, onNeedCaptchaResponse, GeeTestManager startCheckAigis onSuccess",
            tag = "LoginManager",
            path = "porteOSNonUI/signIn/captcha",
            module = Module.API
        )
        // The aigis string, possibly null, goes in as aigisParam with no verifyParam. All handlers
        // are passed again, so a further captcha or risk challenge on this attempt reaches the
        // same callers.
        LoginManager.appLoginByAuthTicket(
            authTicket = authTicket,
            loginType = loginType,
            aigisParam = aigis,
            onSuccess = onSuccess,
            onFailure = onFailure,
            onNeedRiskVerify = onNeedRiskVerify,
            onNeedProtectiveBan = onNeedProtectiveBan,
            onNeedVietnamRealName = onNeedVietnamRealName,
            onNeedReactive = onNeedReactive,
            onNeedBindEmail = onNeedBindEmail,
            onNeedAccountBan = onNeedAccountBan
        )
    }

    override fun onFailed(code: Int, msg: String) {
        // The exception is built before logging so the log line can include its displayMsg.
        val failure = geeCode2Exception(code, msg)
        LogUtils.i(
            msg = "appLoginByPassword, onNeedCaptchaResponse, GeeTestManager startCheckAigis onFailure ${failure.displayMsg}",
            tag = "LoginManager",
            path = "porteOSNonUI/signIn/captcha",
            module = Module.API
        )
        onFailure(failure)
    }

    override fun onCancel(code: Int) {
        // A cancel uses the code with an empty message and, unlike onFailed, logs nothing.
        onFailure(geeCode2Exception(code, ""))
    }
}
