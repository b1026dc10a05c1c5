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
import com.landaren.platform.account.oversea.sdk.domain.model.MinorRealNameFailException
import com.landaren.platform.account.oversea.sdk.domain.model.SignInCancelException
import com.landaren.platform.account.oversea.sdk.internal.report.OtherLoginInEvent
import com.landaren.platform.account.oversea.sdk.internal.report.ReportUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.crypto.RSAUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.extensions.dispatchDefault
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import com.landaren.platform.account.oversea.sdk.internal.shared.network.HttpUtils
import com.landaren.platform.account.oversea.sdk.internal.utils.network.RequestUtils

/**
 * Runs the sign-in requests for password, third-party token and auth ticket, plus account
 * reactivation. When a response asks for a captcha, a verification or a real-name step, each flow
 * calls itself again with the parameter that step returned. Every retry is therefore a fresh
 * request through the same public entry point.
 */
internal object LoginManager {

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
        onSuccess: (Account?) -> Unit,
        onFailure: (AccountException) -> Unit,
        onNeedRiskVerify: (
            riskVerifyScene: String,
            riskVerifyActionTicket: String,
            onSuccess: () -> Unit,
            onFailure: () -> Unit,
        ) -> Unit,
        onNeedProtectiveBan: (functionalBanValidToDate: String?) -> Unit,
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
        // Service creation can yield null. The flow then ends at once with an
        // AccountSystemException through onFailure, and no request is sent.
        val passportApi = HttpUtils.create(PassportApi::class.java, PorteOSInfo.apiUrl)
        if (passportApi == null) {
            // 上报登录失败
            ReportUtils.reportSignInEndFailure(-10000)
            LogUtils.e(
                content = "service is null in appLoginByPassword",
                module = Module.API,
                key = "porteOSNonUI/service/null"
            )
            onFailure.invoke(AccountSystemException(-20002, "sign in api service is null"))
            return
        }
        // The debug flag is a nullable Boolean, and only an explicit true adds the auto-test
        // header. A missing provider or a null flag leaves the extra map empty before
        // RequestUtils.createHeaders receives it.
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
                    extraData = it
                )
            }
        // The account name and the password are both RSA-encrypted with the public key before they
        // go into the body. The plain username is kept only for saveLastSignedInUserName after
        // success.
        val encryptedPassword = RSAUtils.encryptByPublicKey(password)
        // The sign is built from this same map that becomes the body, so the signed values are the
        // encrypted ones. A key added to the body must go through this map to be signed.
        val dataMap =
            hashMapOf(
                "account" to RSAUtils.encryptByPublicKey(username),
                "password" to encryptedPassword
            )
        // Each retry passes only the one parameter it obtained: aigisParam after a captcha,
        // verifyParam after a verification, or realNameParam after real-name. The others fall back
        // to their null defaults. After risk verify succeeds, verifyParam is set to
        // riskVerifyScene, not to the action ticket. A failed risk verify ends with
        // SignInCancelException. Because every retry re-enters this method, reportSignInApiCall
        // fires once per attempt.
        passportApi.appLoginByPassword(
            headers = requestHeaders,
            sign = RequestUtils.createSign(dataMap),
            body = RequestUtils.createBody(dataMap)
        ).dispatchDefault().handleResponse(
            onSuccess = { entity: AppLoginByPasswordEntity ->
                handleAppLoginByPasswordEntity(
                    loginType = loginType,
                    username = username,
                    entity = entity,
                    onNeedReactive = onNeedReactive,
                    onNeedBindEmail = onNeedBindEmail,
                    onFailure = onFailure,
                    onSuccess = onSuccess
                )
            },
            onFailure = {
                LogUtils.e(
                    content = "failure in appLoginByPassword",
                    module = Module.API,
                    key = "porteOSNonUI/signIn/failure",
                    t = it
                )
                onFailure.invoke(it)
            },
            onNeedAigis = { _, _, newAigisParam ->
                // 人机验证后重试登录
                appLoginByPassword(
                    username = username,
                    password = password,
                    loginType = loginType,
                    aigisParam = newAigisParam,
                    onSuccess = onSuccess,
                    onFailure = onFailure,
                    onNeedRiskVerify = onNeedRiskVerify,
                    onNeedProtectiveBan = onNeedProtectiveBan,
                    onNeedVietnamRealName = onNeedVietnamRealName,
                    onNeedReactive = onNeedReactive,
                    onNeedBindEmail = onNeedBindEmail,
                    onNeedSetPassword = onNeedSetPassword,
                    onWrongAccountPassword = onWrongAccountPassword,
                    onNeedAccountBan = onNeedAccountBan
                )
            },
            onNeedRiskVerify = { riskVerifyScene, riskVerifyActionTicket, _ ->
                LogUtils.i(
                    content = "onNeedRiskVerify in appLoginByPassword",
                    module = Module.API,
                    key = "porteOSNonUI/signIn/needRiskVerify"
                )
                // 上报登录需要风控验证事件
                ReportUtils.reportSignInEndNeedRiskVerify()
                onNeedRiskVerify.invoke(
                    riskVerifyScene,
                    riskVerifyActionTicket, {
                        // 风控验证成功后
                        appLoginByPassword(
                            username = username,
                            password = password,
                            loginType = loginType,
                            verifyParam = riskVerifyScene,
                            onSuccess = onSuccess,
                            onFailure = onFailure,
                            onNeedRiskVerify = onNeedRiskVerify,
                            onNeedProtectiveBan = onNeedProtectiveBan,
                            onNeedVietnamRealName = onNeedVietnamRealName,
                            onNeedReactive = onNeedReactive,
                            onNeedBindEmail = onNeedBindEmail,
                            onNeedSetPassword = onNeedSetPassword,
                            onWrongAccountPassword = onWrongAccountPassword,
                            onNeedAccountBan = onNeedAccountBan
                        )
                    }, {
                        // 风控验证失败后
                        onFailure.invoke(SignInCancelException())
                    }
                )
            },
            onNeedVerify = { _, _, newVerifyParam ->
                // 带上验证参数重试登录
                appLoginByPassword(
                    username = username,
                    password = password,
                    loginType = loginType,
                    verifyParam = newVerifyParam,
                    onSuccess = onSuccess,
                    onFailure = onFailure,
                    onNeedRiskVerify = onNeedRiskVerify,
                    onNeedProtectiveBan = onNeedProtectiveBan,
                    onNeedVietnamRealName = onNeedVietnamRealName,
                    onNeedReactive = onNeedReactive,
                    onNeedBindEmail = onNeedBindEmail,
                    onNeedSetPassword = onNeedSetPassword,
                    onWrongAccountPassword = onWrongAccountPassword,
                    onNeedAccountBan = onNeedAccountBan
                )
            },
            onNeedProtectiveBan = {
                LogUtils.i(
                    content = "onNeedProtectiveBan in appLoginByPassword: $it",
                    module = Module.API,
                    key = "porteOSNonUI/signIn/needProtectiveBan"
                )
                // 上报登录需要保护禁
                ReportUtils.reportSignInEndNeedProtectionBan()
                onNeedProtectiveBan.invoke(it)
            },
            onNeedVietnamRealName = { riskVerifyActionTicket, failedCode ->
                LogUtils.i(
                    content = "onNeedVietnamRealName in appLoginByPassword: $riskVerifyActionTicket, $failedCode",
                    module = Module.API,
                    key = "porteOSNonUI/signIn/needVietnamRealName"
                )
                LogUtils.i(
                    content = "before onNeedVietnamRealName.invoke in appLoginByPassword",
                    module = Module.API,
                    key = "porteOSNonUI/signIn/needVietnamRealName/beforeCall"
                )
                onNeedVietnamRealName.invoke(riskVerifyActionTicket, {
                    // 成功逻辑
                    appLoginByPassword(
                        username = username,
                        password = password,
                        loginType = loginType,
                        realNameParam = riskVerifyActionTicket,
                        onSuccess = onSuccess,
                        onFailure = onFailure,
                        onNeedRiskVerify = onNeedRiskVerify,
                        onNeedProtectiveBan = onNeedProtectiveBan,
                        onNeedVietnamRealName = onNeedVietnamRealName,
                        onNeedReactive = onNeedReactive,
                        onNeedBindEmail = onNeedBindEmail,
                        onNeedSetPassword = onNeedSetPassword,
                        onWrongAccountPassword = onWrongAccountPassword,
                        onNeedAccountBan = onNeedAccountBan
                    )
                }, {
                    // 失败逻辑
                    LogUtils.i(
                        content = "16+ filed error: $failedCode",
                        module = Module.API,
                        key = "porteOSNonUI/signIn/needVietnamRealName/onVietnamRealNameFailed"
                    )
                    // The failedCode from the response is only logged, and the caller sees
                    // MinorRealNameFailException alone. The skipped callback instead retries with
                    // the ticket as realNameParam.
                    onFailure.invoke(MinorRealNameFailException())
                })
            },
            onNeedSetPassword = {
                LogUtils.i(
                    content = "onNeedSetPassword in appLoginByPassword",
                    module = Module.API,
                    key = "porteOSNonUI/signIn/onNeedSetPassword"
                )
                onNeedSetPassword.invoke(it)
            },
            onWrongAccountPassword = {
                LogUtils.i(
                    content = "onWrongAccountPassword in appLoginByPassword",
                    module = Module.API,
                    key = "porteOSNonUI/signIn/onWrongAccountPassword"
                )
                onWrongAccountPassword.invoke(it)
            },
            onNeedAccountBan = {
                LogUtils.i(
                    content = "onNeedAccountBan in appLoginByPassword: $it",
                    module = Module.API,
                    key = "porteOSNonUI/signIn/onNeedAccountBan"
                )
                onNeedAccountBan.invoke(it)
            }
        )
    }

    /** 处理 AppLoginByPasswordEntity 的方法 */
    private fun handleAppLoginByPasswordEntity(
        loginType: LoginType, // 登录方式
        username: String,
        entity: AppLoginByPasswordEntity,
        onNeedReactive: (reactivateActionTicket: String) -> Unit,
        onNeedBindEmail: (account: Account, bindEmailActionTicket: String) -> Unit,
        onFailure: (AccountException) -> Unit,
        onSuccess: (Account) -> Unit
    ) {
        // Branch order matters here. An entity that needs both reactivation and email binding
        // takes only the reactivation path, and no account is stored for it.
        when {
            entity.needReactive() -> {
                LogUtils.i(
                    content = "handleAppLoginByPasswordEntity, needReactive",
                    tag = TAG,
                    module = Module.API,
                    key = "porteOSNonUI/signIn/entity/entityReactivate"
                )
                // Reactivation is reported as an ended sign-in with the failure code, before the
                // caller gets the ticket.
                ReportUtils.reportSignInEndFailure(-10000)
                // With a null reactivation ticket no callback runs, so the caller receives neither
                // onNeedReactive nor onFailure.
                entity.reactivateActionTicket?.let { onNeedReactive(it) }
            }

            entity.needBindEmail() -> {
                LogUtils.i(
                    content = "handleAppLoginByPasswordEntity, needBindEmail",
                    tag = TAG,
                    module = Module.API,
                    key = "porteOSNonUI/signIn/entity/entityBindEmail"
                )
                // A null account from the entity stops the flow with
                // AccountNetUnExpectedException. Nothing is stored and success is not reported.
                val account = entity.toAccount(loginType)
                if (account == null) {
                    LogUtils.e(
                        content = "account is null in ${this::class.java.simpleName}",
                        tag = TAG,
                        module = Module.API,
                        key = "porteOSNonUI/signIn/entity/toAccountNull",
                    )
                    ReportUtils.reportSignInEndFailure(-10000)
                    onFailure(
                        AccountNetUnExpectedException(
                            message = "account is null in ${this::class.java.simpleName}"
                        )
                    )
                    return
                }
                // Success is reported, and the account stored as current, before onNeedBindEmail
                // runs. The user is signed in whether or not an email is bound afterwards, and
                // this path never calls onSuccess.
                ReportUtils.reportSignInEndSuccess()
                AccountManager.updateCurrentAccountAndSignInHistory(account)
                AccountManager.saveLastSignedInUserName(username)
                // A null bind-email ticket skips the callback after the account has already been
                // stored.
                entity.bindEmailActionTicket?.let {
                    onNeedBindEmail(account, it)
                }
            }

            else -> {
                LogUtils.i(
                    content = "handleAppLoginByPasswordEntity, no other actions needed",
                    tag = TAG,
                    module = Module.API,
                    key = "porteOSNonUI/signIn/entity/entitySuccess"
                )
                val account = entity.toAccount(loginType)
                if (account == null) {
                    LogUtils.e(
                        content = "account is null in ${this::class.java.simpleName}",
                        tag = TAG,
                        module = Module.API,
                        key = "porteOSNonUI/signIn/entity/toAccountNull",
                    )
                    ReportUtils.reportSignInEndFailure(-10000)
                    onFailure(
                        AccountNetUnExpectedException(
                            message = "account is null in ${this::class.java.simpleName}"
                        )
                    )
                    return
                }
                ReportUtils.reportSignInEndSuccess()
                AccountManager.updateCurrentAccountAndSignInHistory(account)
                // Only password sign-in records the last signed-in user name; the third-party and
                // auth-ticket flows do not.
                AccountManager.saveLastSignedInUserName(username)
                // account is non-null here, though the public onSuccess accepts Account?.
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
            riskVerifyScene: String,
            riskVerifyActionTicket: String,
            onSuccess: () -> Unit,
            onFailure: () -> Unit
        ) -> Unit,
        onNeedProtectiveBan: (functionalBanValidToDate: String?) -> Unit,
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
        // The report type is derived once from loginType and reused for every report of this
        // attempt.
        val thirdPartyLoginType = OtherLoginInEvent.fromLoginType(loginType)
        // 开始上报登录接口
        ReportUtils.reportOtherLoginApiCall(thirdPartyLoginType)
        val passportApi = HttpUtils.create(PassportApi::class.java, PorteOSInfo.apiUrl)
        if (passportApi == null) {
            ReportUtils.reportOtherLoginEndFailure(
                type = thirdPartyLoginType,
                errorType = -10000
            )
            LogUtils.e(
                content = "service is null in appLoginByThirdParty",
                module = Module.API,
                key = "porteOSNonUI/service/null"
            )
            onFailure.invoke(AccountSystemException(-20002, "sign in api service is null"))
            return
        }
        // thirdparty_type is the enum constant's name, so renaming a LoginType constant changes
        // what the server receives.
        val dataMap = hashMapOf(
            "thirdparty_type" to loginType.name,
            "token" to thirdPartyToken
        )
        // This flow sends no aigis parameter and no auto-test header, and it passes no onNeedAigis
        // handler.
        val requestHeaders = RequestUtils.createHeaders(
            verifyParam = verifyParam,
            realNameParam = realNameParam
        )

        // Retries carry the token and sign-in time unchanged, adding one new parameter:
        // verifyParam (riskVerifyScene after risk verify, or the new verify param) or
        // realNameParam. Risk-verify and real-name prompts are reported as a failed end of the
        // attempt before the caller's handler runs. Each retry reports the API call again because
        // it is a new call.
        passportApi.appLoginByThirdParty(
            headers = requestHeaders,
            sign = RequestUtils.createSign(dataMap),
            body = RequestUtils.createBody(dataMap)
        ).dispatchDefault().handleResponse(
            onSuccess = { entity: AppLoginByThirdPartyEntity ->
                handleAppLoginByThirdPartyEntity(
                    loginType = loginType,
                    thirdPartyToken = thirdPartyToken,
                    thirdPartySignInTime = thirdPartySignInTime,
                    entity = entity,
                    onNeedReactive = onNeedReactive,
                    onNeedBindEmail = onNeedBindEmail,
                    onNeedBindThirdParty = onNeedBindThirdParty,
                    onFailure = onFailure,
                    onSuccess = onSuccess
                )
            },
            onFailure = {
                LogUtils.e(
                    content = "failure in appLoginByThirdParty",
                    module = Module.API,
                    key = "porteOSNonUI/signIn/failure",
                    t = it
                )
                onFailure.invoke(it)
            },
            onNeedRiskVerify = { riskVerifyScene, riskVerifyActionTicket, _ ->
                LogUtils.i(
                    content = "onNeedRiskVerify in appLoginByThirdParty",
                    module = Module.API,
                    key = "porteOSNonUI/signIn/needRiskVerify"
                )
                ReportUtils.reportOtherLoginEndFailure(
                    type = thirdPartyLoginType,
                    errorType = -10000
                )
                onNeedRiskVerify.invoke(
                    riskVerifyScene,
                    riskVerifyActionTicket, {
                        // 风控验证成功后
                        appLoginByThirdParty(
                            thirdPartyToken = thirdPartyToken,
                            thirdPartySignInTime = thirdPartySignInTime,
                            loginType = loginType,
                            verifyParam = riskVerifyScene,
                            onSuccess = onSuccess,
                            onFailure = onFailure,
                            onNeedRiskVerify = onNeedRiskVerify,
                            onNeedProtectiveBan = onNeedProtectiveBan,
                            onNeedVietnamRealName = onNeedVietnamRealName,
                            onNeedReactive = onNeedReactive,
                            onNeedBindEmail = onNeedBindEmail,
                            onNeedBindThirdParty = onNeedBindThirdParty,
                            onNeedAccountBan = onNeedAccountBan
                        )
                    }, {
                        // 风控验证失败后
                        onFailure.invoke(SignInCancelException())
                    }
                )
            },
            onNeedVerify = { _, _, newVerifyParam ->
                // 带上验证参数重试登录
                appLoginByThirdParty(
                    thirdPartyToken = thirdPartyToken,
                    thirdPartySignInTime = thirdPartySignInTime,
                    loginType = loginType,
                    verifyParam = newVerifyParam,
                    onSuccess = onSuccess,
                    onFailure = onFailure,
                    onNeedRiskVerify = onNeedRiskVerify,
                    onNeedProtectiveBan = onNeedProtectiveBan,
                    onNeedVietnamRealName = onNeedVietnamRealName,
                    onNeedReactive = onNeedReactive,
                    onNeedBindEmail = onNeedBindEmail,
                    onNeedBindThirdParty = onNeedBindThirdParty,
                    onNeedAccountBan = onNeedAccountBan
                )
            },
            onNeedProtectiveBan = {
                LogUtils.i(
                    content = "onNeedProtectiveBan in appLoginByThirdParty: $it",
                    module = Module.API,
                    key = "porteOSNonUI/signIn/needProtectiveBan"
                )
                onNeedProtectiveBan.invoke(it)
            },
            onNeedVietnamRealName = { riskVerifyActionTicket, failedCode ->
                LogUtils.i(
                    content = "onNeedVietnamRealName in appLoginByThirdParty: $riskVerifyActionTicket, $failedCode",
                    module = Module.API,
                    key = "porteOSNonUI/signIn/needVietnamRealName"
                )
                ReportUtils.reportOtherLoginEndFailure(
                    type = thirdPartyLoginType,
                    errorType = -10000
                )
                onNeedVietnamRealName.invoke(riskVerifyActionTicket, {
                    // 调用成功逻辑
                    appLoginByThirdParty(
                        thirdPartyToken = thirdPartyToken,
                        thirdPartySignInTime = thirdPartySignInTime,
                        loginType = loginType,
                        realNameParam = riskVerifyActionTicket,
                        onSuccess = onSuccess,
                        onFailure = onFailure,
                        onNeedRiskVerify = onNeedRiskVerify,
                        onNeedProtectiveBan = onNeedProtectiveBan,
                        onNeedVietnamRealName = onNeedVietnamRealName,
                        onNeedReactive = onNeedReactive,
                        onNeedBindEmail = onNeedBindEmail,
                        onNeedBindThirdParty = onNeedBindThirdParty,
                        onNeedAccountBan = onNeedAccountBan
                    )
                }, {
                    // 调用失败逻辑
                    LogUtils.i(
                        content = "16+ filed error: $failedCode",
                        module = Module.API,
                        key = "porteOSNonUI/signIn/needVietnamRealName/onVietnamRealNameFailed"
                    )
                    // The failedCode is only logged; the caller sees MinorRealNameFailException
                    // alone.
                    onFailure.invoke(MinorRealNameFailException())
                })
            },
            onNeedAccountBan = {
                LogUtils.i(
                    content = "onNeedAccountBan in appLoginByThirdParty: $it",
                    module = Module.API,
                    key = "porteOSNonUI/signIn/onNeedAccountBan"
                )
                onNeedAccountBan.invoke(it)
            }
        )
    }

    /** 处理 AppLoginByThirdPartyEntity 的方法 */
    private fun handleAppLoginByThirdPartyEntity(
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
        val type = OtherLoginInEvent.fromLoginType(loginType)
        when {
            // Reactivation is checked first, then email binding, then third-party binding, and
            // plain success last. An entity matching several takes only the first.
            entity.needReactive() -> {
                // 上报三方登录结束失败
                ReportUtils.reportOtherLoginEndFailure(
                    type, -10000
                )
                entity.reactivateActionTicket?.let { onNeedReactive(it) }
            }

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
                            message = "account is null in ${this::class.java.simpleName}"
                        )
                    )
                    return
                }
                // 上报绑定邮箱开始
                ReportUtils.reportOtherLoginBindEmailOpen(type)
                // The account is stored as current before onNeedBindEmail, and isRegister is
                // always false on this path. Only the bind-email open event is reported here, not
                // an end-success.
                AccountManager.updateCurrentAccountAndSignInHistory(account)
                entity.bindEmailActionTicket?.let {
                    onNeedBindEmail(account, it, false)
                }
            }

            // Binding a third party stores no account and sends no report. With a null ticket
            // nothing happens and no callback runs.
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
                            message = "account is null in ${this::class.java.simpleName}"
                        )
                    )
                    return
                }
                // isRegister is true only when actionType exactly equals "regist_by_third_party".
                // Any other value, or null, counts as an existing account.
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
        onSuccess: (account: Account?) -> Unit,
        onFailure: (AccountException) -> Unit,
        onNeedRiskVerify: (
            riskVerifyScene: String,
            riskVerifyActionTicket: String,
            onSuccess: () -> Unit,
            onFailure: () -> Unit,
        ) -> Unit,
        onNeedProtectiveBan: (functionalBanValidToDate: String?) -> Unit,
        onNeedVietnamRealName: (
            riskVerifyActionTicket: String,
            onRealNameSkipped: () -> Unit,
            onRealNameFailed: () -> Unit,
        ) -> Unit,
        onNeedReactive: (reactivateActionTicket: String) -> Unit,
        onNeedBindEmail: (bindEmailActionTicket: String) -> Unit,
        onNeedAccountBan: (accountBanValidToDate: String) -> Unit,
    ) {
        // Auth-ticket sign-in uses the third-party report events, keyed by the type derived from
        // loginType.
        val thirdPartyLoginType = OtherLoginInEvent.fromLoginType(loginType)
        // 开始上报登录接口
        ReportUtils.reportOtherLoginApiCall(thirdPartyLoginType)
        val passportApi = HttpUtils.create(PassportApi::class.java, PorteOSInfo.apiUrl)
        if (passportApi == null) {
            LogUtils.e(
                content = "service is null in appLoginByAuthTicket",
                module = Module.API,
                key = "porteOSNonUI/service/null"
            )
            onFailure.invoke(AccountSystemException(-20002, "sign in api service is null"))
            return
        }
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
                    extraData = it
                )
            }
        // The ticket goes into the body as-is, without the RSA step the password flow applies to
        // its credentials.
        val dataMap = hashMapOf(
            "ticket" to authTicket
        )
        // Retries carry authTicket unchanged, adding one new parameter: aigisParam after a
        // captcha, verifyParam (riskVerifyScene or the new verify param), or realNameParam. A
        // cancel from handleResponse also ends in onFailure with AccountNetUnExpectedException, so
        // callers cannot tell it from an empty-account result by exception type.
        passportApi.appLoginByAuthTicket(
            headers = requestHeaders,
            sign = RequestUtils.createSign(dataMap),
            body = RequestUtils.createBody(dataMap)
        ).dispatchDefault().handleResponse(
            onSuccess = { entity: AppLoginByAuthTicketEntity ->
                handleAppLoginByAuthTicketEntity(
                    loginType = loginType,
                    entity = entity,
                    onNeedReactive = onNeedReactive,
                    onNeedBindEmail = onNeedBindEmail,
                    onFailure = onFailure,
                    onSuccess = onSuccess
                )
            },
            onFailure = {
                LogUtils.e(
                    content = "failure in appLoginByAuthTicket",
                    module = Module.API,
                    key = "porteOSNonUI/signIn/failure",
                    t = it
                )
                onFailure.invoke(it)
            },
            onNeedAigis = { _, _, newAigisParam ->
                // 人机验证后重试登录
                appLoginByAuthTicket(
                    authTicket = authTicket,
                    loginType = loginType,
                    aigisParam = newAigisParam,
                    onSuccess = onSuccess,
                    onFailure = onFailure,
                    onNeedRiskVerify = onNeedRiskVerify,
                    onNeedProtectiveBan = onNeedProtectiveBan,
                    onNeedVietnamRealName = onNeedVietnamRealName,
                    onNeedReactive = onNeedReactive,
                    onNeedBindEmail = onNeedBindEmail,
                    onNeedAccountBan = onNeedAccountBan
                )
            },
            onNeedRiskVerify = { riskVerifyScene, riskVerifyActionTicket, _ ->
                LogUtils.i(
                    content = "onNeedRiskVerify in appLoginByAuthTicket",
                    module = Module.API,
                    key = "porteOSNonUI/signIn/needRiskVerify"
                )
                ReportUtils.reportOtherLoginEndFailure(
                    type = thirdPartyLoginType,
                    errorType = -10000
                )
                onNeedRiskVerify.invoke(
                    riskVerifyScene,
                    riskVerifyActionTicket, {
                        // 风控验证成功后
                        appLoginByAuthTicket(
                            authTicket = authTicket,
                            loginType = loginType,
                            verifyParam = riskVerifyScene,
                            onSuccess = onSuccess,
                            onFailure = onFailure,
                            onNeedRiskVerify = onNeedRiskVerify,
                            onNeedProtectiveBan = onNeedProtectiveBan,
                            onNeedVietnamRealName = onNeedVietnamRealName,
                            onNeedReactive = onNeedReactive,
                            onNeedBindEmail = onNeedBindEmail,
                            onNeedAccountBan = onNeedAccountBan
                        )
                    }, {
                        // 风控验证失败后
                        onFailure.invoke(SignInCancelException())
                    }
                )
            },
            onNeedVerify = { _, _, newVerifyParam ->
                // 带上验证参数重试登录
                appLoginByAuthTicket(
                    authTicket = authTicket,
                    loginType = loginType,
                    verifyParam = newVerifyParam,
                    onSuccess = onSuccess,
                    onFailure = onFailure,
                    onNeedRiskVerify = onNeedRiskVerify,
                    onNeedProtectiveBan = onNeedProtectiveBan,
                    onNeedVietnamRealName = onNeedVietnamRealName,
                    onNeedReactive = onNeedReactive,
                    onNeedBindEmail = onNeedBindEmail,
                    onNeedAccountBan = onNeedAccountBan
                )
            },
            onNeedProtectiveBan = {
                LogUtils.i(
                    content = "onNeedProtectiveBan in appLoginByAuthTicket: $it",
                    module = Module.API,
                    key = "porteOSNonUI/signIn/needProtectiveBan"
                )
                // 上报登录需要保护禁事件
                ReportUtils.reportSignInEndNeedProtectionBan()
                onNeedProtectiveBan.invoke(it)
            },
            onNeedVietnamRealName = { riskVerifyActionTicket, failedCode ->
                LogUtils.i(
                    content = "onNeedVietnamRealName in appLoginByAuthTicket: $riskVerifyActionTicket, $failedCode",
                    module = Module.API,
                    key = "porteOSNonUI/signIn/needVietnamRealName"
                )
                ReportUtils.reportOtherLoginEndFailure(
                    type = thirdPartyLoginType,
                    errorType = -10000
                )
                onNeedVietnamRealName.invoke(riskVerifyActionTicket, {
                    // 调用成功逻辑
                    appLoginByAuthTicket(
                        authTicket = authTicket,
                        loginType = loginType,
                        realNameParam = riskVerifyActionTicket,
                        onSuccess = onSuccess,
                        onFailure = onFailure,
                        onNeedRiskVerify = onNeedRiskVerify,
                        onNeedProtectiveBan = onNeedProtectiveBan,
                        onNeedVietnamRealName = onNeedVietnamRealName,
                        onNeedReactive = onNeedReactive,
                        onNeedBindEmail = onNeedBindEmail,
                        onNeedAccountBan = onNeedAccountBan
                    )
                }, {
                    // 调用失败逻辑
                    LogUtils.i(
                        content = "16+ filed error: $failedCode",
                        module = Module.API,
                        key = "porteOSNonUI/signIn/needVietnamRealName/onVietnamRealNameFailed"
                    )
                    // The failedCode is only logged; the caller sees MinorRealNameFailException
                    // alone.
                    onFailure.invoke(MinorRealNameFailException())
                })
            },
            onCancel = {
                LogUtils.i(
                    content = "cancel in appLoginByAuthTicket",
                    module = Module.API,
                    key = "porteOSNonUI/signIn/operation/cancel"
                )
                onFailure.invoke(
                    AccountNetUnExpectedException(
                        message = "Test manually"
                    )
                )
            }
        )
    }

    /** 处理 AppLoginByAuthTicketEntity 的方法 */
    private fun handleAppLoginByAuthTicketEntity(
        loginType: LoginType,
        entity: AppLoginByAuthTicketEntity,
        onNeedReactive: (reactivateActionTicket: String) -> Unit,
        onNeedBindEmail: (bindEmailActionTicket: String) -> Unit,
        onFailure: (AccountException) -> Unit,
        onSuccess: (Account) -> Unit
    ) {
        val type = OtherLoginInEvent.fromLoginType(loginType)
        when {
            // Reactivation is checked before email binding, so an entity needing both takes only
            // the reactivation path.
            entity.needReactive() -> {
                // 上报三方登录结束失败
                ReportUtils.reportOtherLoginEndFailure(
                    type, -10000
                )
                entity.reactivateActionTicket?.let { onNeedReactive(it) }
            }

            // A null account ends the flow with a failure report and onFailure, before anything is
            // stored.
            entity.needBindEmail() -> {
                val account = entity.toAccount(loginType)
                if (account == null) {
                    // 上报三方登录结束
                    ReportUtils.reportOtherLoginEndFailure(
                        type, -10000
                    )
                    onFailure(
                        AccountNetUnExpectedException(
                            message = "account is null in ${this::class.java.simpleName}"
                        )
                    )
                    return
                }
                // 上报绑定邮箱
                ReportUtils.reportOtherLoginBindEmailOpen(type)
                // The account is stored as current before onNeedBindEmail, which receives only the
                // ticket and not the account.
                AccountManager.updateCurrentAccountAndSignInHistory(account)
                entity.bindEmailActionTicket?.let {
                    onNeedBindEmail(it)
                }
            }

            else -> {
                val account = entity.toAccount(loginType)
                if (account == null) {
                    // 上报三方登录结束
                    ReportUtils.reportOtherLoginEndFailure(
                        type, -10000
                    )
                    onFailure(
                        AccountNetUnExpectedException(
                            message = "account is null in ${this::class.java.simpleName}"
                        )
                    )
                    return
                }
                // 上报三方登录结束
                ReportUtils.reportOtherLoginEndSuccess(type)
                // Unlike password sign-in, no last user name is saved on this path.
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
            riskVerifyScene: String,
            riskVerifyActionTicket: String,
            onSuccess: () -> Unit,
            onFailure: () -> Unit,
        ) -> Unit,
        onNeedProtectiveBan: (functionalBanValidToDate: String?) -> Unit,
        onNeedVietnamRealName: (
            riskVerifyActionTicket: String,
            onRealNameSkipped: () -> Unit,
            onRealNameFailed: () -> Unit,
        ) -> Unit,
    ) {
        // rawType is derived once and keys every reactivation report of this attempt: start,
        // risk-verify end, failure end.
        val rawRiskVerifyActionType = loginType.toRiskVerifyActionType().rawType
        ReportUtils.reportReactivateStart(rawRiskVerifyActionType)
        val passportApi = HttpUtils.create(PassportApi::class.java, PorteOSInfo.apiUrl)
        if (passportApi == null) {
            LogUtils.e(
                content = "service is null in reactiveAccount",
                module = Module.API,
                key = "porteOSNonUI/service/null"
            )
            onFailure.invoke(AccountSystemException(-20002, "sign in api service is null"))
            return
        }
        // Reactivation sends no aigis parameter and no auto-test header.
        val requestHeaders =
            RequestUtils.createHeaders(
                verifyParam = verifyParam,
                realNameParam = realNameParam
            )
        val dataMap =
            hashMapOf(
                "action_ticket" to reactiveActionTicket
            )
        // Retries pass reactiveActionTicket, loginType and the one new parameter, but not
        // thirdPartyToken or thirdPartySignInTime. A reactivation that needed a retry therefore
        // builds its account with both null, while the first attempt passes them through.
        // onNeedVerify is reported as a risk-verify end before retrying, and a protective ban is
        // forwarded without a report.
        passportApi.reactivateAccount(
            headers = requestHeaders,
            sign = RequestUtils.createSign(dataMap),
            body = RequestUtils.createBody(dataMap)
        ).dispatchDefault().handleResponse(
            onSuccess = {
                handleReactiveAccountEntity(it, loginType, thirdPartyToken, thirdPartySignInTime, onSuccess, onFailure)
            },
            onFailure = {
                onFailure.invoke(it)
            },
            onNeedRiskVerify = { riskVerifyScene, riskVerifyActionTicket, _ ->
                ReportUtils.reportReactivateEndNeedRiskVerify(rawRiskVerifyActionType)
                onNeedRiskVerify.invoke(
                    riskVerifyScene,
                    riskVerifyActionTicket, {
                        // 风控验证成功后
                        reactiveAccount(
                            reactiveActionTicket = reactiveActionTicket,
                            loginType = loginType,
                            verifyParam = riskVerifyScene,
                            onSuccess = onSuccess,
                            onFailure = onFailure,
                            onNeedRiskVerify = onNeedRiskVerify,
                            onNeedProtectiveBan = onNeedProtectiveBan,
                            onNeedVietnamRealName = onNeedVietnamRealName
                        )
                    }, {
                        // 风控验证失败后
                        onFailure.invoke(SignInCancelException())
                    }
                )
            },
            onNeedVerify = { _, _, newVerifyParam ->
                ReportUtils.reportReactivateEndNeedRiskVerify(rawRiskVerifyActionType)
                // 带上验证参数重试再激活
                reactiveAccount(
                    reactiveActionTicket = reactiveActionTicket,
                    loginType = loginType,
                    verifyParam = newVerifyParam,
                    onSuccess = onSuccess,
                    onFailure = onFailure,
                    onNeedRiskVerify = onNeedRiskVerify,
                    onNeedProtectiveBan = onNeedProtectiveBan,
                    onNeedVietnamRealName = onNeedVietnamRealName
                )
            },
            onNeedProtectiveBan = {
                onNeedProtectiveBan.invoke(it)
            },
            onNeedVietnamRealName = { riskVerifyActionTicket, failedCode ->
                ReportUtils.reportReactivateEndFailure(
                    riskVerifyActionType = rawRiskVerifyActionType,
                    errorType = -10000
                )
                onNeedVietnamRealName.invoke(riskVerifyActionTicket, {
                    // 调用成功逻辑
                    reactiveAccount(
                        reactiveActionTicket = reactiveActionTicket,
                        loginType = loginType,
                        realNameParam = riskVerifyActionTicket,
                        onSuccess = onSuccess,
                        onFailure = onFailure,
                        onNeedRiskVerify = onNeedRiskVerify,
                        onNeedProtectiveBan = onNeedProtectiveBan,
                        onNeedVietnamRealName = onNeedVietnamRealName
                    )
                }, {
                    // 调用失败逻辑
                    LogUtils.i(
                        content = "16+ filed error: $failedCode",
                        module = Module.API,
                        key = "porteOSNonUI/onNeedVietnamRealName/onVietnamRealNameFailed"
                    )
                    onFailure.invoke(MinorRealNameFailException())
                })
            }
        )
    }

    /**
     * Builds an account from a reactivation response. It stores the account as current and reports
     * success, or reports failure and calls onFailure when no account can be built.
     */
    private fun handleReactiveAccountEntity(
        entity: ReactivateAccountEntity,
        loginType: LoginType,
        thirdPartyToken: String?,
        thirdPartySignInTime: Long?,
        onSuccess: (Account) -> Unit,
        onFailure: (AccountException) -> Unit
    ) {
        // Same derivation as rawRiskVerifyActionType in reactiveAccount, so the end event uses the
        // same key as the start event.
        val type = loginType.toRiskVerifyActionType().rawType
        val account = entity.toAccount(
            loginType = loginType,
            thirdPartyToken = thirdPartyToken,
            thirdPartySignInTime = thirdPartySignInTime
        )
        // A null account ends with AccountNetUnExpectedException. The current account is left
        // unchanged.
        if (account == null){
            ReportUtils.reportReactivateEndFailure(
                riskVerifyActionType = type,
                errorType = -10000
            )
            onFailure(
                AccountNetUnExpectedException(
                    message = "account is null in ${this::class.java.simpleName}"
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
