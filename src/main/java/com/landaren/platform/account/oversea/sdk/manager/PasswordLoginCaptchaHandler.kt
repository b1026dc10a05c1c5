/*
 * Handles a password login's captcha demand by reporting the captcha start and opening the
 * standard GeeTest flow. The class holds only the username, password, login type and all ten
 * caller callbacks. It hands them, together with the received GeeTest version, to
 * PasswordLoginGeeTestCallback, which is given to GeeTestManager as the callback for the captcha
 * result. That constructor is called positionally: the version first, then the credentials and
 * login type, then the callbacks in a fixed order. Reordering either parameter list therefore
 * changes which handler runs.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.data.remote.entity.verify.AigisEntity
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.internal.report.ReportUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module

/**
 * Runs when a password login asks for a captcha. It carries the credentials and every login
 * callback forward, so that solving the captcha can drive the same login with the same handlers.
 */
internal class PasswordLoginCaptchaHandler(
    private val username: String,
    private val password: String,
    private val loginType: LoginType,
    private val onSuccess: (Account) -> Unit,
    private val onFailure: (AccountException) -> Unit,
    private val onNeedRiskVerify: (verifyActionTicketType: String, displayableMsg: String, onSuccess: () -> Unit, onFailure: () -> Unit) -> Unit,
    private val onNeedProtectiveBan: (displayableMsg: String) -> Unit,
    private val onNeedVietnamRealName: (congratulationUrl: String, onSuccess: () -> Unit, onFailure: () -> Unit) -> Unit,
    private val onNeedReactive: (displayableMsg: String) -> Unit,
    private val onNeedBindEmail: (completionAccount: Account, displayableMsg: String) -> Unit,
    private val onNeedSetPassword: (displayableMsg: String) -> Unit,
    private val onWrongAccountPassword: (displayableMsg: String) -> Unit,
    private val onNeedAccountBan: (displayableMsg: String) -> Unit,
) : (AigisEntity?, String, String) -> Unit {
    // The third argument is not used here.
    override fun invoke(aigisEntity: AigisEntity?, geetestVer: String, unused: String) {
        // The log message embeds aigisEntity's string form, which prints as "null" when none was
        // received. The tag and path mark this entry as the captcha step of the sign-in flow
        // shared with the sibling handlers.
        LogUtils.i(
            tag = "LoginManager",
            path = "porteOSNonUI/signIn/captcha",
            module = Module.API,
            msg = "appLoginByPassword, onNeedCaptchaResponse, aigis: $aigisEntity",
        )
        // The captcha start is reported with the vendor fixed to "geetest" and the received
        // version as the model.
        ReportUtils.reportSignInCaptchaStart(gt = "geetest", model = geetestVer)
        // aigisEntity may be null and is passed on unchanged. geetestVer goes to the completion
        // handler along with the credentials and callbacks.
        GeeTestManager.startGeeTestStandard(
            aigisEntity,
            PasswordLoginGeeTestCallback(
                geetestVer,
                username,
                password,
                loginType,
                onSuccess,
                onFailure,
                onNeedRiskVerify,
                onNeedProtectiveBan,
                onNeedVietnamRealName,
                onNeedReactive,
                onNeedBindEmail,
                onNeedSetPassword,
                onWrongAccountPassword,
                onNeedAccountBan,
            ),
        )
    }
}
