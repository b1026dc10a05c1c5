/*
 * Runs the SDK's network sign-in flows: password login, third-party token login, auth-ticket login
 * and account reactivation. Each public entry method first reports that the call has started. It
 * then creates a PassportApi service and builds its headers, and derives both the signature and
 * the body from one data map. The reply goes to handleResponse, together with handler objects that
 * wrap the caller's callbacks. The internal handle…Entity methods turn a decoded entity into an
 * Account and pick one follow-up action in a fixed order. They store the account through
 * AccountManager and report the outcome before calling back. The object keeps no state between
 * calls, so a retry must pass the original inputs again.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.PorteOSInfo
import com.landaren.platform.account.oversea.sdk.data.remote.api.PassportApi
import com.landaren.platform.account.oversea.sdk.data.remote.entity.AppLoginByAuthTicketEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.AppLoginByPasswordEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.AppLoginByThirdPartyEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.ReactivateAccountEntity
import com.landaren.platform.account.oversea.sdk.debug.SignInDebugHelper
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.domain.model.AccountNetUnExpectedException
import com.landaren.platform.account.oversea.sdk.domain.model.AccountSystemException
import com.landaren.platform.account.oversea.sdk.internal.report.OtherLoginInEvent
import com.landaren.platform.account.oversea.sdk.internal.report.ReportUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.crypto.RSAUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.extensions.dispatchDefault
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import com.landaren.platform.account.oversea.sdk.internal.shared.network.HttpUtils
import com.landaren.platform.account.oversea.sdk.internal.utils.network.RequestUtils

/**
 * A singleton whose only non-method member is the log tag. Concurrent sign-in flows share nothing
 * here, and each one lives entirely in its own parameters and callbacks.
 */
internal object LoginManager {

    /**
     * Used only by the logging calls in handleAppLoginByPasswordEntity. The other methods here log
     * without a tag.
     */
    private const val TAG = "LoginManager"

    /**
     * 使用账号邮箱登录
     */
    @Suppress("LongParameterList")
    fun appLoginByPassword(
        username: String,
        password: String,
        loginType: LoginType, // 登录方式
        aigisParam: String? = null,
        verifyParam: String? = null,
        realNameParam: String? = null,
        onSuccess: (Account) -> Unit,
        onFailure: (AccountException) -> Unit,
        onNeedRiskVerify: (
            riskVerifyActionTicket: String,
            displayableMsg: String,
            onSuccess: () -> Unit,
            onFailure: () -> Unit,
        ) -> Unit,
        onNeedProtectiveBan: (functionalBanValidToDate: String) -> Unit,
        onNeedVietnamRealName: (
            riskVerifyActionTicket: String,
            onRealNameSkipped: () -> Unit,
            onRealNameFailed: () -> Unit,
        ) -> Unit,
        onNeedReactive: (reactivateActionTicket: String) -> Unit,
        onNeedBindEmail: (account: Account, bindEmailActionTicket: String) -> Unit,
        onNeedSetPassword: (setPasswordTicket: String) -> Unit,
        onWrongAccountPassword: (errorMsg: String) -> Unit,
        onNeedAccountBan: (accountBanValidToDate: String) -> Unit,
    ) {
        // 开始上报登录接口
        ReportUtils.reportSignInApiCall()
        // A service is created on every call, not cached, from the configured API base URL. A null
        // result means no request can be made, so the method fails right away below.
        val passportApi = HttpUtils.create(PassportApi::class.java, PorteOSInfo.apiUrl)
        // On a null service no request is sent. The end failure is reported with -10000 so the
        // start report above gets a matching end, and the caller then gets one onFailure with code
        // -20002.
        if (passportApi == null) {
            // 上报登录失败
            ReportUtils.reportSignInEndFailure(-10000)
            LogUtils.e(
                msg = "service is null in appLoginByPassword",
                module = Module.API,
                path = "porteOSNonUI/service/null"
            )
            onFailure.invoke(AccountSystemException(-20002, "sign in api service is null"))
            return
        }
        // Headers start from a map that holds the auto-test flag only when the debug provider
        // exists and its closeCaptchaFlag is exactly true. A missing provider or a null or false
        // flag leaves the map empty. The map is then handed to createHeaders along with the three
        // optional parameters, and the request uses whatever createHeaders returns.
        val requestHeaders =
            HashMap<String, String>().apply {
                val closeCaptchaFlag =
                    SignInDebugHelper.getCloseCaptchaFlagProvider()?.closeCaptchaFlag
                if (closeCaptchaFlag == true) {
                    put("x-rpc-auto_test", "true")
                }
            }.let {
                RequestUtils.createHeaders(
                    aigisParam = aigisParam,
                    verifyParam = verifyParam,
                    realNameParam = realNameParam,
                    headers = it
                )
            }
        // Both credentials are RSA-encrypted with the public key before they go into the data map,
        // so the signature input and the body only see encrypted values. The handlers below are
        // still built with the plain username and password, not these encrypted forms.
        val encryptedPassword = RSAUtils.encryptByPublicKey(password)
        // The sign and the body below are both derived from this one map, so they always describe
        // the same fields. A new request field has to be added here to reach both.
        val dataMap =
            hashMapOf(
                "account" to RSAUtils.encryptByPublicKey(username),
                "password" to encryptedPassword
            )
        // Each retry passes only the one parameter it obtained: aigisParam after a captcha,
        // verifyParam after a verification, or realNameParam after real-name. The others fall back
        // to their null defaults. Because every retry re-enters this method, reportSignInApiCall
        // fires once per attempt.
        passportApi.appLoginByPassword(
            headers = requestHeaders,
            sign = RequestUtils.createSign(dataMap),
            body = RequestUtils.createBody(dataMap)
        ).dispatchDefault().handleResponse(
            onGetEntitySuccessResponse = PasswordLoginEntitySuccess(loginType, username, onNeedReactive, onNeedBindEmail, onFailure, onSuccess),
            onFailureResponse = PasswordLoginFailureHandler(onFailure),
            onNeedCaptchaResponse = PasswordLoginCaptchaHandler(
                username, password, loginType, onSuccess, onFailure, onNeedRiskVerify, onNeedProtectiveBan,
                onNeedVietnamRealName, onNeedReactive, onNeedBindEmail, onNeedSetPassword, onWrongAccountPassword,
                onNeedAccountBan
            ),
            onNeedRiskVerifyResponse = PasswordLoginRiskVerifyHandler(
                onNeedRiskVerify, loginType, username, password, onSuccess, onFailure, onNeedProtectiveBan,
                onNeedVietnamRealName, onNeedReactive, onNeedBindEmail, onNeedSetPassword, onWrongAccountPassword,
                onNeedAccountBan
            ),
            onNeedRiskVerifyAigisResponse = PasswordLoginGeeTestVerifyHandler(
                loginType, username, password, onSuccess, onFailure, onNeedRiskVerify, onNeedProtectiveBan,
                onNeedVietnamRealName, onNeedReactive, onNeedBindEmail, onNeedSetPassword, onWrongAccountPassword,
                onNeedAccountBan
            ),
            onNeedProtectiveBanResponse = PasswordLoginProtectiveBanHandler(onNeedProtectiveBan),
            onNeedVietnamRealNameResponse = PasswordLoginVietnamRealNameHandler(
                onNeedVietnamRealName, username, password, loginType, onSuccess, onFailure, onNeedRiskVerify,
                onNeedProtectiveBan, onNeedReactive, onNeedBindEmail, onNeedSetPassword, onWrongAccountPassword,
                onNeedAccountBan
            ),
            onNeedSetPasswordResponse = PasswordLoginSetPasswordHandler(onNeedSetPassword),
            onWrongAccountPasswordResponse = PasswordLoginWrongAccountPasswordHandler(onWrongAccountPassword),
            onNeedAccountBanResponse = PasswordLoginAccountBanHandler(onNeedAccountBan)
        )
    }

    /** 处理 AppLoginByPasswordEntity 的方法 */
    internal fun handleAppLoginByPasswordEntity(
        loginType: LoginType, // 登录方式
        username: String,
        entity: AppLoginByPasswordEntity,
        onNeedReactive: (reactivateActionTicket: String) -> Unit,
        onNeedBindEmail: (account: Account, bindEmailActionTicket: String) -> Unit,
        onFailure: (AccountException) -> Unit,
        onSuccess: (Account) -> Unit
    ) {
        // Branches are tested in order: reactivation beats bind-email, and only an entity needing
        // neither counts as a plain success. For example, if both needReactive() and
        // needBindEmail() are true, only the reactivate branch runs and no account is stored.
        when {
            entity.needReactive() -> {
                LogUtils.i(
                    msg = "handleAppLoginByPasswordEntity, needReactive",
                    tag = TAG,
                    module = Module.API,
                    path = "porteOSNonUI/signIn/entity/entityReactivate"
                )
                // Reactivation counts as a failed sign-in with code -10000. No Account is built or
                // stored, and the caller continues through onNeedReactive with the ticket.
                ReportUtils.reportSignInEndFailure(-10000)
                entity.reactivateActionTicket?.let { onNeedReactive(it) }
            }

            entity.needBindEmail() -> {
                LogUtils.i(
                    msg = "handleAppLoginByPasswordEntity, needBindEmail",
                    tag = TAG,
                    module = Module.API,
                    path = "porteOSNonUI/signIn/entity/entityBindEmail"
                )
                // In the password flow a pending email binding still counts as a completed
                // sign-in. The account is built, success is reported, and the account and username
                // are stored, all before onNeedBindEmail receives the account and ticket.
                val account = entity.toAccount(loginType)
                // A null account from toAccount ends this branch with a -10000 end report and an
                // AccountNetUnExpectedException. Nothing is stored, and neither the bind-email nor
                // the success callback runs.
                if (account == null) {
                    LogUtils.e(
                        msg = "account is null in ${this::class.java.simpleName}",
                        tag = TAG,
                        module = Module.API,
                        path = "porteOSNonUI/signIn/entity/toAccountNull",
                    )
                    ReportUtils.reportSignInEndFailure(-10000)
                    onFailure(
                        AccountNetUnExpectedException(
                            msg = "account is null in ${this::class.java.simpleName}"
                        )
                    )
                    return
                }
                ReportUtils.reportSignInEndSuccess()
                // The username saved here is the one the caller typed, not anything read from the
                // entity. The same holds in the success branch below.
                AccountManager.updateCurrentAccountAndSignInHistory(account)
                AccountManager.saveLastSignedInUserName(username)
                entity.bindEmailActionTicket?.let {
                    onNeedBindEmail(account, it)
                }
            }

            else -> {
                LogUtils.i(
                    msg = "handleAppLoginByPasswordEntity, no other actions needed",
                    tag = TAG,
                    module = Module.API,
                    path = "porteOSNonUI/signIn/entity/entitySuccess"
                )
                // Same null guard as the bind-email branch, with the same -10000 report and
                // exception type.
                val account = entity.toAccount(loginType)
                if (account == null) {
                    LogUtils.e(
                        msg = "account is null in ${this::class.java.simpleName}",
                        tag = TAG,
                        module = Module.API,
                        path = "porteOSNonUI/signIn/entity/toAccountNull",
                    )
                    ReportUtils.reportSignInEndFailure(-10000)
                    onFailure(
                        AccountNetUnExpectedException(
                            msg = "account is null in ${this::class.java.simpleName}"
                        )
                    )
                    return
                }
                // Order matters: report success, then store the account and the username, then
                // call onSuccess last. By the time the caller reacts, AccountManager has already
                // been given the new account.
                ReportUtils.reportSignInEndSuccess()
                AccountManager.updateCurrentAccountAndSignInHistory(account)
                AccountManager.saveLastSignedInUserName(username)
                onSuccess(account)
            }
        }
    }

    /**
     * 使用三方验证登录
     */
    @Suppress("LongParameterList")
    fun appLoginByThirdParty(
        thirdPartyToken: String,
        thirdPartySignInTime: Long,
        loginType: LoginType,
        verifyParam: String? = null,
        realNameParam: String? = null,
        onSuccess: (account: Account, isRegister: Boolean) -> Unit,
        onFailure: (AccountException) -> Unit,
        onNeedRiskVerify: (
            riskVerifyActionTicket: String,
            displayableMsg: String,
            onSuccess: () -> Unit,
            onFailure: () -> Unit
        ) -> Unit,
        onNeedProtectiveBan: (functionalBanValidToDate: String) -> Unit,
        onNeedVietnamRealName: (
            riskVerifyActionTicket: String,
            onRealNameSkipped: () -> Unit,
            onRealNameFailed: () -> Unit,
        ) -> Unit,
        onNeedReactive: (reactivateActionTicket: String) -> Unit,
        onNeedBindEmail: (account: Account, bindEmailActionTicket: String, isRegister: Boolean) -> Unit,
        onNeedBindThirdParty: (bindThirdPartyActionTicket: String) -> Unit,
        onNeedAccountBan: (accountBanValidToDate: String) -> Unit,
    ) {
        // loginType is mapped once to a third-party report type. That type tags the start report
        // here and the end failure on a null service. It is also passed to the risk-verify and
        // real-name handlers below.
        val thirdPartyLoginType = OtherLoginInEvent.fromLoginType(loginType)
        // 开始上报登录接口
        ReportUtils.reportOtherLoginApiCall(thirdPartyLoginType)
        val passportApi = HttpUtils.create(PassportApi::class.java, PorteOSInfo.apiUrl)
        // A null service reports the third-party end failure with -10000 and fails with code
        // -20002 before any request is made.
        if (passportApi == null) {
            ReportUtils.reportOtherLoginEndFailure(
                type = thirdPartyLoginType,
                errorType = -10000
            )
            LogUtils.e(
                msg = "service is null in appLoginByThirdParty",
                module = Module.API,
                path = "porteOSNonUI/service/null"
            )
            onFailure.invoke(AccountSystemException(-20002, "sign in api service is null"))
            return
        }
        // Unlike the password flow, the body carries the enum constant name of loginType and the
        // raw token, with no encryption. Renaming a LoginType constant therefore changes the value
        // sent. thirdPartySignInTime is not sent; it is only passed on to the handlers below.
        val dataMap = hashMapOf(
            "thirdparty_type" to loginType.name,
            "token" to thirdPartyToken
        )
        // This flow sends no aigis parameter and no auto-test header, and it passes no onNeedCaptchaResponse
        // handler.
        val requestHeaders = RequestUtils.createHeaders(
            verifyParam = verifyParam,
            realNameParam = realNameParam
        )

        // Retries carry the token and sign-in time unchanged, adding one new parameter:
        // verifyParam after a verification, or realNameParam after real-name. Each retry reports
        // the API call again because it is a new call. No captcha handler: a captcha answer ends
        // in the default -20003 failure.
        passportApi.appLoginByThirdParty(
            headers = requestHeaders,
            sign = RequestUtils.createSign(dataMap),
            body = RequestUtils.createBody(dataMap)
        ).dispatchDefault().handleResponse(
            onGetEntitySuccessResponse = AppLoginByThirdPartyEntityCallback(
                loginType, thirdPartyToken, thirdPartySignInTime, onNeedReactive, onNeedBindEmail,
                onNeedBindThirdParty, onFailure, onSuccess
            ),
            onFailureResponse = AppLoginByThirdPartyFailureCallback(onFailure),
            onNeedRiskVerifyResponse = AppLoginByThirdPartyRiskVerify(
                thirdPartyLoginType, onNeedRiskVerify, thirdPartyToken, thirdPartySignInTime, loginType, onSuccess,
                onFailure, onNeedProtectiveBan, onNeedVietnamRealName, onNeedReactive, onNeedBindEmail,
                onNeedBindThirdParty, onNeedAccountBan
            ),
            onNeedRiskVerifyAigisResponse = AppLoginByThirdPartyGeeTestVerify(
                loginType, thirdPartyToken, thirdPartySignInTime, onSuccess, onFailure, onNeedRiskVerify,
                onNeedProtectiveBan, onNeedVietnamRealName, onNeedReactive, onNeedBindEmail, onNeedBindThirdParty,
                onNeedAccountBan
            ),
            onNeedProtectiveBanResponse = AppLoginByThirdPartyProtectiveBan(onNeedProtectiveBan),
            onNeedVietnamRealNameResponse = AppLoginByThirdPartyVietnamRealName(
                thirdPartyLoginType, onNeedVietnamRealName, thirdPartyToken, thirdPartySignInTime, loginType,
                onSuccess, onFailure, onNeedRiskVerify, onNeedProtectiveBan, onNeedReactive, onNeedBindEmail,
                onNeedBindThirdParty, onNeedAccountBan
            ),
            onNeedAccountBanResponse = AppLoginByThirdPartyAccountBan(onNeedAccountBan)
        )
    }

    /** 处理 AppLoginByThirdPartyEntity 的方法 */
    internal fun handleAppLoginByThirdPartyEntity(
        loginType: LoginType,
        thirdPartyToken: String,
        thirdPartySignInTime: Long,
        entity: AppLoginByThirdPartyEntity,
        onNeedReactive: (reactivateActionTicket: String) -> Unit,
        onNeedBindEmail: (Account, String, Boolean) -> Unit,
        onNeedBindThirdParty: (String) -> Unit,
        onFailure: (AccountException) -> Unit,
        onSuccess: (Account, Boolean) -> Unit
    ) {
        // Every report in this method uses the third-party event type derived from loginType,
        // never the password sign-in reports.
        val type = OtherLoginInEvent.fromLoginType(loginType)
        // Four outcomes are checked in order: reactivate, bind email, bind third party, then
        // success. An entity that matches several outcomes takes the first one.
        when {
            // Reactivation is reported as a third-party end failure with -10000. No account is
            // built or stored before the ticket is handed on.
            entity.needReactive() -> {
                // 上报三方登录结束失败
                ReportUtils.reportOtherLoginEndFailure(
                    type, -10000
                )
                entity.reactivateActionTicket?.let { onNeedReactive(it) }
            }

            // The account is built from the entity plus the token and sign-in time the caller
            // gave, so those two inputs must stay unchanged across retries.
            entity.needBindEmail() -> {
                val account = entity.toAccount(
                    loginType = loginType,
                    thirdPartyToken = thirdPartyToken,
                    thirdPartySignInTime = thirdPartySignInTime
                )
                if (account == null) {
                    // 上报三方登录结束
                    ReportUtils.reportOtherLoginEndFailure(
                        type, -10000
                    )
                    onFailure(
                        AccountNetUnExpectedException(
                            msg = "account is null in ${this::class.java.simpleName}"
                        )
                    )
                    return
                }
                // 上报绑定邮箱开始
                ReportUtils.reportOtherLoginBindEmailOpen(type)
                AccountManager.updateCurrentAccountAndSignInHistory(account)
                entity.bindEmailActionTicket?.let {
                    onNeedBindEmail(account, it, false)
                }
            }

            // Binding a third party builds and stores no account and sends no report. Only the
            // ticket goes to the caller.
            entity.needBindThirdParty() -> {
                entity.bindThirdPartyActionTicket?.let {
                    onNeedBindThirdParty(it)
                }
            }

            else -> {
                val account = entity.toAccount(
                    loginType = loginType,
                    thirdPartyToken = thirdPartyToken,
                    thirdPartySignInTime = thirdPartySignInTime
                )
                if (account == null) {
                    // 上报三方登录结束失败
                    ReportUtils.reportOtherLoginEndFailure(
                        type, -10000
                    )
                    onFailure(
                        AccountNetUnExpectedException(
                            msg = "account is null in ${this::class.java.simpleName}"
                        )
                    )
                    return
                }
                // isRegister is true only when actionType equals this exact string. Any other
                // value is treated as a login to an existing account.
                val isRegister = entity.actionType == "regist_by_third_party"
                // 上报三方登录结束
                ReportUtils.reportOtherLoginEndSuccess(type)
                AccountManager.updateCurrentAccountAndSignInHistory(account)
                onSuccess(account, isRegister)
            }
        }
    }

    /** 使用 authTicket 登录 */
    @Suppress("LongParameterList")
    fun appLoginByAuthTicket(
        authTicket: String,
        loginType: LoginType,
        aigisParam: String? = null,
        verifyParam: String? = null,
        realNameParam: String? = null,
        onSuccess: (account: Account) -> Unit,
        onFailure: (AccountException) -> Unit,
        onNeedRiskVerify: (
            riskVerifyActionTicket: String,
            displayableMsg: String,
            onSuccess: () -> Unit,
            onFailure: () -> Unit,
        ) -> Unit,
        onNeedProtectiveBan: (functionalBanValidToDate: String) -> Unit,
        onNeedVietnamRealName: (
            riskVerifyActionTicket: String,
            onRealNameSkipped: () -> Unit,
            onRealNameFailed: () -> Unit,
        ) -> Unit,
        onNeedReactive: (reactivateActionTicket: String) -> Unit,
        onNeedBindEmail: (bindEmailActionTicket: String) -> Unit,
        onNeedAccountBan: (accountBanValidToDate: String) -> Unit,
    ) {
        // The auth-ticket flow reuses the third-party report events. Its start is reported as an
        // other-login call of the type mapped from loginType.
        val thirdPartyLoginType = OtherLoginInEvent.fromLoginType(loginType)
        // 开始上报登录接口
        ReportUtils.reportOtherLoginApiCall(thirdPartyLoginType)
        val passportApi = HttpUtils.create(PassportApi::class.java, PorteOSInfo.apiUrl)
        // Logs and fails with code -20002 before any request is made.
        if (passportApi == null) {
            LogUtils.e(
                msg = "service is null in appLoginByAuthTicket",
                module = Module.API,
                path = "porteOSNonUI/service/null"
            )
            onFailure.invoke(AccountSystemException(-20002, "sign in api service is null"))
            return
        }
        // Same construction as the password flow: the auto-test flag only when the debug flag is
        // exactly true, then the three optional parameters through createHeaders.
        val requestHeaders =
            HashMap<String, String>().apply {
                val closeCaptchaFlag =
                    SignInDebugHelper.getCloseCaptchaFlagProvider()?.closeCaptchaFlag
                if (closeCaptchaFlag == true) {
                    put("x-rpc-auto_test", "true")
                }
            }.let {
                RequestUtils.createHeaders(
                    aigisParam = aigisParam,
                    verifyParam = verifyParam,
                    realNameParam = realNameParam,
                    headers = it
                )
            }
        // Only the ticket goes into the body and signature. loginType is never sent; it only
        // selects the report type and shapes the Account built from the reply.
        val dataMap = hashMapOf(
            "ticket" to authTicket
        )
        // Retries carry authTicket unchanged, adding one new parameter: aigisParam after a
        // captcha, verifyParam after a verification, or realNameParam. An unexpected token-invalid
        // answer ends in onFailure with AccountNetUnExpectedException (-100).
        passportApi.appLoginByAuthTicket(
            headers = requestHeaders,
            sign = RequestUtils.createSign(dataMap),
            body = RequestUtils.createBody(dataMap)
        ).dispatchDefault().handleResponse(
            onGetEntitySuccessResponse = AppLoginByAuthTicketEntityCallback(loginType, onNeedReactive, onNeedBindEmail, onFailure, onSuccess),
            onFailureResponse = AppLoginByAuthTicketFailureCallback(onFailure),
            onNeedCaptchaResponse = AppLoginByAuthTicketAigisHandler(
                authTicket, loginType, onSuccess, onFailure, onNeedRiskVerify, onNeedProtectiveBan,
                onNeedVietnamRealName, onNeedReactive, onNeedBindEmail, onNeedAccountBan
            ),
            onNeedRiskVerifyResponse = AppLoginByAuthTicketRiskVerifyHandler(
                thirdPartyLoginType, onNeedRiskVerify, authTicket, loginType, onSuccess, onFailure,
                onNeedProtectiveBan, onNeedVietnamRealName, onNeedReactive, onNeedBindEmail, onNeedAccountBan
            ),
            onNeedRiskVerifyAigisResponse = AuthTicketRiskVerifyHandler(
                authTicket, loginType, onSuccess, onFailure, onNeedRiskVerify, onNeedProtectiveBan,
                onNeedVietnamRealName, onNeedReactive, onNeedBindEmail, onNeedAccountBan
            ),
            onNeedProtectiveBanResponse = AuthTicketProtectiveBanHandler(onNeedProtectiveBan),
            onNeedVietnamRealNameResponse = AuthTicketVnRealNameStart(
                thirdPartyLoginType, onNeedVietnamRealName, authTicket, loginType, onSuccess, onFailure,
                onNeedRiskVerify, onNeedProtectiveBan, onNeedReactive, onNeedBindEmail, onNeedAccountBan
            ),
            onTokenInvalidResponse = AuthTicketUnexpectedTokenFailure(onFailure),
            onNeedAccountBanResponse = onNeedAccountBan
        )
    }

    /** 处理 AppLoginByAuthTicketEntity 的方法 */
    internal fun handleAppLoginByAuthTicketEntity(
        loginType: LoginType,
        entity: AppLoginByAuthTicketEntity,
        onNeedReactive: (reactivateActionTicket: String) -> Unit,
        onNeedBindEmail: (bindEmailActionTicket: String) -> Unit,
        onFailure: (AccountException) -> Unit,
        onSuccess: (Account) -> Unit
    ) {
        // Follows the third-party handler, minus the bind-third-party branch and the registration
        // flag. Here onNeedBindEmail receives only the ticket, not the account.
        val type = OtherLoginInEvent.fromLoginType(loginType)
        when {
            // Checked first, so an entity that also needs email binding still only reaches
            // reactivation. It is reported as a -10000 end failure, and no account is stored.
            entity.needReactive() -> {
                // 上报三方登录结束失败
                ReportUtils.reportOtherLoginEndFailure(
                    type, -10000
                )
                entity.reactivateActionTicket?.let { onNeedReactive(it) }
            }

            entity.needBindEmail() -> {
                // A null account here ends with a -10000 end failure and an
                // AccountNetUnExpectedException. The bind-email step is then neither reported nor
                // offered.
                val account = entity.toAccount(loginType)
                if (account == null) {
                    // 上报三方登录结束
                    ReportUtils.reportOtherLoginEndFailure(
                        type, -10000
                    )
                    onFailure(
                        AccountNetUnExpectedException(
                            msg = "account is null in ${this::class.java.simpleName}"
                        )
                    )
                    return
                }
                // 上报绑定邮箱
                ReportUtils.reportOtherLoginBindEmailOpen(type)
                AccountManager.updateCurrentAccountAndSignInHistory(account)
                entity.bindEmailActionTicket?.let {
                    onNeedBindEmail(it)
                }
            }

            else -> {
                // Same null guard as above. Only a non-null account reaches the success report and
                // storage.
                val account = entity.toAccount(loginType)
                if (account == null) {
                    // 上报三方登录结束
                    ReportUtils.reportOtherLoginEndFailure(
                        type, -10000
                    )
                    onFailure(
                        AccountNetUnExpectedException(
                            msg = "account is null in ${this::class.java.simpleName}"
                        )
                    )
                    return
                }
                // 上报三方登录结束
                ReportUtils.reportOtherLoginEndSuccess(type)
                AccountManager.updateCurrentAccountAndSignInHistory(account)
                onSuccess(account)
            }
        }
    }

    /**
     * 账户再激活
     * 如果接口要求风控验证，验证通过后会自动再试一次
     */
    @Suppress("LongParameterList")
    fun reactiveAccount(
        reactiveActionTicket: String,
        loginType: LoginType,
        thirdPartyToken: String? = null,
        thirdPartySignInTime: Long? = null,
        verifyParam: String? = null,
        realNameParam: String? = null,
        onSuccess: (Account) -> Unit,
        onFailure: (AccountException) -> Unit,
        onNeedRiskVerify: (
            riskVerifyActionTicket: String,
            displayableMsg: String,
            onSuccess: () -> Unit,
            onFailure: () -> Unit,
        ) -> Unit,
        onNeedProtectiveBan: (functionalBanValidToDate: String) -> Unit,
        onNeedVietnamRealName: (
            riskVerifyActionTicket: String,
            onRealNameSkipped: () -> Unit,
            onRealNameFailed: () -> Unit,
        ) -> Unit,
    ) {
        // The login type is turned into a risk-verify action type once. Its raw value tags the
        // start report and is passed to the verify, aigis and real-name handlers below.
        val rawRiskVerifyActionType = loginType.toRiskVerifyActionType().rawType
        // The start is reported before the service is created, so a null service still follows a
        // start report.
        ReportUtils.reportReactivateStart(rawRiskVerifyActionType)
        val passportApi = HttpUtils.create(PassportApi::class.java, PorteOSInfo.apiUrl)
        if (passportApi == null) {
            LogUtils.e(
                msg = "service is null in reactiveAccount",
                module = Module.API,
                path = "porteOSNonUI/service/null"
            )
            // Fails with code -20002 before any request is made.
            onFailure.invoke(AccountSystemException(-20002, "sign in api service is null"))
            return
        }
        // Reactivation sends no aigis parameter and no auto-test header. handleResponse also gets
        // no captcha, set-password or account-ban handler here.
        val requestHeaders =
            RequestUtils.createHeaders(
                verifyParam = verifyParam,
                realNameParam = realNameParam
            )
        // Only the action ticket is sent. thirdPartyToken and thirdPartySignInTime stay on the
        // client, default to null, and are only used when building the Account from the reply.
        val dataMap =
            hashMapOf(
                "action_ticket" to reactiveActionTicket
            )
        // Retries pass reactiveActionTicket, loginType, thirdPartyToken, thirdPartySignInTime and
        // the one new parameter. A protective ban is forwarded without a report.
        passportApi.reactivateAccount(
            headers = requestHeaders,
            sign = RequestUtils.createSign(dataMap),
            body = RequestUtils.createBody(dataMap)
        ).dispatchDefault().handleResponse(
            onGetEntitySuccessResponse = ReactiveAccountEntityCallback(loginType, thirdPartyToken, thirdPartySignInTime, onSuccess, onFailure),
            onFailureResponse = ReactiveAccountFailureCallback(onFailure),
            onNeedRiskVerifyResponse = ReactiveAccountRiskVerifyCallback(
                onNeedRiskVerify, rawRiskVerifyActionType, reactiveActionTicket, loginType, thirdPartyToken,
                thirdPartySignInTime, onSuccess, onFailure, onNeedProtectiveBan, onNeedVietnamRealName
            ),
            onNeedRiskVerifyAigisResponse = ReactiveAccountGeeTestVerifyCallback(
                rawRiskVerifyActionType, loginType, thirdPartyToken, thirdPartySignInTime, reactiveActionTicket,
                onSuccess, onFailure, onNeedRiskVerify, onNeedProtectiveBan, onNeedVietnamRealName
            ),
            onNeedProtectiveBanResponse = ReactiveAccountProtectiveBanCallback(onNeedProtectiveBan),
            onNeedVietnamRealNameResponse = ReactiveAccountVietnamRealNameCallback(
                rawRiskVerifyActionType, onNeedVietnamRealName, reactiveActionTicket, loginType, thirdPartyToken,
                thirdPartySignInTime, onSuccess, onFailure, onNeedRiskVerify, onNeedProtectiveBan
            )
        )
    }

    /**
     * Turns a reactivation reply into an Account without checking for follow-up actions. The
     * result is either a -10000 end failure with onFailure, or a success report, a stored account
     * and onSuccess.
     */
    internal fun handleReactiveAccountEntity(
        entity: ReactivateAccountEntity,
        loginType: LoginType,
        thirdPartyToken: String?,
        thirdPartySignInTime: Long?,
        onSuccess: (Account) -> Unit,
        onFailure: (AccountException) -> Unit
    ) {
        // Recomputed from loginType in the same way as in reactiveAccount, so the end reports
        // carry the same raw type as the start report.
        val type = loginType.toRiskVerifyActionType().rawType
        val account = entity.toAccount(
            loginType = loginType,
            thirdPartyToken = thirdPartyToken,
            thirdPartySignInTime = thirdPartySignInTime
        )
        // A null account ends with a reactivate end failure and an AccountNetUnExpectedException.
        // Nothing is stored, and onSuccess is not called.
        if (account == null){
            ReportUtils.reportReactivateEndFailure(
                riskVerifyActionType = type,
                errorType = -10000
            )
            onFailure(
                AccountNetUnExpectedException(
                    msg = "account is null in ${this::class.java.simpleName}"
                )
            )
            return
        }
        // 上报重新激活结束
        ReportUtils.reportReactivateEndSuccess(type)
        AccountManager.updateCurrentAccountAndSignInHistory(account)
        onSuccess(account)
    }

}
