/*
 * Registers a new account by email through a chain of server calls on one stateless object.
 * createActionTicket turns an RSA-encrypted email into an action ticket, a masked email and a
 * verify-method list. The other three methods take that ticket: one sends the email code, one
 * checks the code with the verify methods, and registerByEmail sets the password and signs the
 * account in. Each call builds its service from HttpUtils and signs and sends the same parameter
 * map. Results come only through callbacks. When the server asks for a captcha, the GeeTest flow
 * runs and the same method is called again with the returned aigis string.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.PorteOSInfo
import com.landaren.platform.account.oversea.sdk.data.remote.api.PassportApi
import com.landaren.platform.account.oversea.sdk.data.remote.api.VerifierApi
import com.landaren.platform.account.oversea.sdk.data.remote.entity.RegisterByEmailEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.VerifyMethodsEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.verify.AigisEntity
import com.landaren.platform.account.oversea.sdk.debug.SignInDebugHelper
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.domain.model.AccountNetUnExpectedException
import com.landaren.platform.account.oversea.sdk.domain.model.AccountSystemException
import com.landaren.platform.account.oversea.sdk.internal.constant.geeCode2Exception
import com.landaren.platform.account.oversea.sdk.internal.report.ReportUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.crypto.RSAUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.extensions.dispatchDefault
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import com.landaren.platform.account.oversea.sdk.internal.shared.network.HttpUtils
import com.landaren.platform.account.oversea.sdk.internal.utils.network.RequestUtils

/**
 * Holds no fields, so the ticket, the masked email and the verify methods must be carried by the
 * caller from one step's success callback into the next call.
 */
object RegisterManager {
    /**
     * 使用[email]注册接口第一步：
     *
     * 根据输入的[email]创建 actionTicket 为第二步的邮箱验证码输入和第三步的注册做准备
     *
     * [aigisParam]
     * * if null: 初始化时调用
     * * else : 二次调用时带入对应的aigis字符串
     *
     * on success callback:
     *  *  actionTicket
     *  *  maskedEmail
     *  *  list of Int, or null
     *
     * on failure callback:
     *  *  AccountException
     *
     *  on email registered callback
     *  *  message
     *
    1. Call to generate the registered ActionTicket based on the registered email
    1. Based on the input email, create an actionTicket for the subsequent steps such as email verification code input and registration.
     */
    fun createActionTicket(
        email: String,
        aigisParam: String? = null,
        onSuccess: (String, String, List<Int>?) -> Unit,
        onFailure: (AccountException) -> Unit,
        onEmailRegistered: (String) -> Unit
    ) {
        // The plain email stays in scope so a captcha retry can call this method again and encrypt
        // it afresh.
        val encryptedEmail = RSAUtils.encryptByPublicKey(email)
        // This one map is passed to both createSign and createBody, so any key added after those
        // calls would be sent without being signed.
        val params = hashMapOf(
            "action_type" to "regist_by_email",
            "account" to encryptedEmail
        )
        // Uses whatever host PorteOSInfo.apiUrl holds at call time.
        val service = HttpUtils.create(VerifierApi::class.java, PorteOSInfo.apiUrl)

        // With no service, no request is made, and onFailure runs at once on the caller's thread
        // with code -20002.
        if (service == null) {
            LogUtils.e("service is null in StartEmailSignUp", path = "porteOSNonUI/service/null", module = Module.API)
            onFailure(AccountSystemException(-20002, "sign in api service is null"))
            return
        }

        // Debug hook: the x-rpc-auto_test header is added only when a flag provider is registered
        // and its flag is true; otherwise the map stays empty.
        val addedHeaderMap = HashMap<String, String>().apply {
            val closeCaptchaFlagProvider = SignInDebugHelper.getCloseCaptchaFlagProvider()
            if (closeCaptchaFlagProvider != null && closeCaptchaFlagProvider.getCloseCaptchaFlag()) {
                put("x-rpc-auto_test", "true")
            }
        }
        // aigisParam goes into the headers, not the signed params: it is null on the first call
        // and holds the captcha result on a retry.
        val responseFlow = service.createActionTicket(
            RequestUtils.createHeaders(aigisParam = aigisParam, headers = addedHeaderMap),
            RequestUtils.createSign(params),
            RequestUtils.createBody(params)
        )
        // handleResponse sends each kind of server reply to its own handler, so a new reply type
        // needs a matching argument here.
        responseFlow.dispatchDefault().handleResponse(
            onGetEntitySuccessResponse = { response ->
                response.actionTicket?.let { actionTicket ->
                    val maskedEmail = response.userInfo?.email
                    // Success needs both a ticket and a masked email; if either is missing,
                    // onFailure gets an AccountNetUnExpectedException. Only the first method
                    // combination is passed on: combinations [[1,2],[3]] give [1,2], and an empty
                    // or null list gives null.
                    if (maskedEmail != null) {
                        onSuccess(
                            actionTicket,
                            maskedEmail,
                            response.verifyMethodCombinations?.getOrNull(0)?.verifyMethods
                        )
                    } else {
                        onFailure(
                            AccountNetUnExpectedException(
                                msg = "maskedEmail is null in getActionTicketInfoOnThirdPartyOptimization"
                            )
                        )
                    }
                } ?: onFailure(
                    AccountNetUnExpectedException(
                        msg = "thirdPartyBounded is null in getActionTicketInfoOnThirdPartyOptimization"
                    )
                )
            },
            onFailureResponse = { exception ->
                onFailure(exception)
            },
            onNeedCaptchaResponse = { captchaEntity: AigisEntity?, geeTestVersion: String, message: String ->
                ReportUtils.reportCaptchaVerifyStartSuccess("geetest")
                GeeTestManager.startGeeTestStandard(captchaEntity, object : GeeTestManager.AigisCallback {
                    // Calls this method again with the same email and callbacks and the new aigis
                    // string; this code sets no limit on how many times a captcha can lead to a
                    // retry.
                    override fun onSuccess(aigis: String?) {
                        ReportUtils.reportCaptchaVerifyEndSuccess("geetest")
                        createActionTicket(
                            email, aigis, onSuccess, onFailure, onEmailRegistered
                        )
                    }

                    // A failed captcha ends the flow: the GeeTest code is turned into an
                    // AccountException with the SDK's message.
                    override fun onFailed(code: Int, msg: String) {
                        ReportUtils.reportCaptchaVerifyEndFailure("geetest")
                        onFailure(code.geeCode2Exception(msg))
                    }

                    // Cancelling is reported the same way as a failure and also reaches onFailure,
                    // with an empty message.
                    override fun onCancel(code: Int) {
                        ReportUtils.reportCaptchaVerifyEndFailure("geetest")
                        onFailure(code.geeCode2Exception(""))
                    }
                })
            },
            onEmailRegisteredResponse = { msg ->
                onEmailRegistered(msg)
            }
        )
    }

    /**
     * 根据 actionTicket 发送注册用的邮箱验证码
     * UE 环境下使用单独的地址
     *
     * What aigisParam means here
     * * null for initial sending
     * * aigis string when called again after the captcha is passed
     *
     * on success callback: Unit
     *
     * on failure callback: AccountException
     *
     * on action ticket invalid callback: Unit
     */
    fun createEmailCaptchaByActonTicket(
        actionTicket: String,
        aigisParam: String? = null,
        onSuccess: () -> Unit,
        onFailure: (AccountException) -> Unit,
        onActionTicketInvalid: () -> Unit
    ) {
        // This label only appears in the log line written when the service cannot be created.
        val createEmailCaptchaByActonTicketLog = "RegisterManager.createEmailCaptchaByActonTicket"
        // The host is chosen per call. In the UE environment with apiUrl still on UE's own host,
        // the separate host below is used; if UE was set up with any other host, that host is
        // kept.
        var currentApiRegion = PorteOSInfo.apiUrl
        // UE 环境下改用单独的地址 (only in place of UE's own api host; a host given to init is kept)
        if (PorteOSInfo.env == PorteOsEnvironment.UE && PorteOSInfo.apiUrl == PorteOsEnvironment.UE.apiHost) {
            currentApiRegion = "https://test-account.example"
        }
        val service = HttpUtils.create(VerifierApi::class.java, currentApiRegion)

        if (service == null) {
            LogUtils.e(
                msg = "service is null in $createEmailCaptchaByActonTicketLog",
                path = "porteOSNonUI/service/null",
                module = Module.API
            )
            onFailure(AccountSystemException(-20002, "sign in api service is null"))
            return
        }

        // Same debug header rule as in createActionTicket.
        val addedHeaderMap = HashMap<String, String>().apply {
            val closeCaptchaFlagProvider = SignInDebugHelper.getCloseCaptchaFlagProvider()
            if (closeCaptchaFlagProvider != null && closeCaptchaFlagProvider.getCloseCaptchaFlag()) {
                put("x-rpc-auto_test", "true")
            }
        }
        // From here on the action ticket, not the email, names the registration, so the email is
        // not sent again.
        val params = hashMapOf(
            "action_type" to "regist_by_email",
            "action_ticket" to actionTicket
        )
        val responseFlow = service.createEmailCaptchaByActionTicket(
            RequestUtils.createHeaders(
                aigisParam = aigisParam,
                headers = addedHeaderMap
            ),
            RequestUtils.createSign(params),
            RequestUtils.createBody(params)
        )
        responseFlow.dispatchDefault().handleResponse(
            onGetEntitySuccessResponse = {
                onSuccess()
            },
            onFailureResponse = { exception ->
                onFailure(exception)
            },
            onNeedCaptchaResponse = { captchaEntity: AigisEntity?, geeTestVersion: String, message: String ->
                ReportUtils.reportCaptchaVerifyStartSuccess("geetest")
                GeeTestManager.startGeeTestStandard(captchaEntity, object : GeeTestManager.AigisCallback {
                    // A retry after the captcha keeps the ticket and callbacks and only adds the
                    // aigis header.
                    override fun onSuccess(aigis: String?) {
                        ReportUtils.reportCaptchaVerifyEndSuccess("geetest")
                        createEmailCaptchaByActonTicket(
                            actionTicket, aigis, onSuccess, onFailure, onActionTicketInvalid
                        )
                    }

                    // Captcha failure and cancel both end the send and report it through
                    // onFailure.
                    override fun onFailed(code: Int, msg: String) {
                        ReportUtils.reportCaptchaVerifyEndFailure("geetest")
                        onFailure(code.geeCode2Exception(msg))
                    }

                    override fun onCancel(code: Int) {
                        ReportUtils.reportCaptchaVerifyEndFailure("geetest")
                        onFailure(code.geeCode2Exception(""))
                    }
                })
            },
            onActionTicketInvalidResponse = {
                onActionTicketInvalid()
            }
        )
    }

    /**
     * To verify register action
     */
    fun verifyActionTicket(
        captchaCode: String,
        actionTicket: String,
        verifyMethods: List<Int>,
        onSuccess: () -> Unit,
        onFailure: (AccountException) -> Unit,
        onActionTicketInValid: () -> Unit,
        onVerificationCodeInvalid: (String) -> Unit

    ) {
        // This step has no captcha handler and sends neither aigis nor the debug header.
        val function = "RegisterManager.verifyActionTicket"
        val service = HttpUtils.create(VerifierApi::class.java, PorteOSInfo.apiUrl)
        if (service == null) {
            // A missing service is reported before it is logged and onFailure runs.
            ReportUtils.reportCallSendEmailFailure()
            LogUtils.e(
                msg = "service is null in $function",
                path = "porteOSNonUI/service/null",
                module = Module.API
            )
            onFailure(AccountSystemException(-20002, "sign in api service is null"))
            return
        }

        // verifyMethods is wrapped in VerifyMethodsEntity. createActionTicket may hand over null
        // here, so the caller must supply a non-null list.
        val params = hashMapOf(
            "action_type" to "regist_by_email",
            "action_ticket" to actionTicket,
            "email_captcha" to captchaCode,
            "verify_method_combination" to VerifyMethodsEntity(verifyMethods)
        )

        // Default headers only; the params map is again both signed and sent as the body.
        val responseFlow = service.verifyActionTicket(
            RequestUtils.createHeaders(), RequestUtils.createSign(params), RequestUtils.createBody(params)
        )
        // A wrong code reaches onVerificationCodeInvalid with the server's message, and an expired
        // ticket reaches onActionTicketInValid, so each can be handled on its own.
        responseFlow.dispatchDefault().handleResponse(
            onGetEntitySuccessResponse = {
                onSuccess()
            },
            onFailureResponse = { exception ->
                onFailure(exception)
            },
            onActionTicketInvalidResponse = {
                onActionTicketInValid()
            },
            onVerificationCodeInvalidResponse = { errorMessage ->
                onVerificationCodeInvalid(errorMessage)
            }
        )
    }

    /**
     * Final step: needs the ticket after its code has been verified, plus the plain email and
     * password, which are encrypted below.
     */
    fun registerByEmail(
        actionTicket: String,
        email: String,
        password: String,
        onSuccess: (Account) -> Unit,
        onFailure: (AccountException) -> Unit,
        onActionTicketInvalid: () -> Unit
    ) {
        val function = "RegisterManager.registerByEmail"
        val service = HttpUtils.create(PassportApi::class.java, PorteOSInfo.apiUrl)

        if (service == null) {
            LogUtils.e(
                msg = "service is null in $function",
                path = "porteOSNonUI/service/null",
                module = Module.API
            )
            onFailure.invoke(AccountSystemException(-20002, "sign in api service is null"))
            return
        }

        // Both values are encrypted separately; the plain email is still needed later as the saved
        // user name.
        val encryptEmail = RSAUtils.encryptByPublicKey(email)
        val encryptPassword = RSAUtils.encryptByPublicKey(password)
        // The map is typed String to Any because token_type is the integer 1 while the other
        // values are strings.
        val params = hashMapOf<String, Any>(
            "action_ticket" to actionTicket,
            "email" to encryptEmail,
            "password" to encryptPassword,
            "token_type" to 1
        )
        val responseFlow = service.registerByEmail(
            RequestUtils.createHeaders(), RequestUtils.createSign(params), RequestUtils.createBody(params)
        )
        // A successful reply is handed to handleRegisterByEmailEntity, which decides between
        // onSuccess and onFailure.
        responseFlow.dispatchDefault().handleResponse(
            onGetEntitySuccessResponse = { response ->
                handleRegisterByEmailEntity(email, response, onSuccess, onFailure)
            },
            onFailureResponse = { exception -> onFailure(exception) },
            onActionTicketInvalidResponse = { onActionTicketInvalid() }
        )
    }

    /**
     * Turns the reply into an Account of type email-password; only when that works is any saved
     * state changed.
     */
    private fun handleRegisterByEmailEntity(
        email: String, entity: RegisterByEmailEntity, onSuccess: (Account) -> Unit, onFailure: (AccountException) -> Unit
    ) {
        val account = entity.toAccount(LoginType.PASSWORD.EMAIL)
        // A reply that cannot make an Account fails without touching the current account or the
        // sign-in history.
        if (account == null) {
            onFailure(AccountNetUnExpectedException(msg = "account is null in handleRegisterByEmailEntity"))
            return
        }

        // The account and the last user name are saved before onSuccess, so the callback already
        // sees the new signed-in state.
        AccountManager.updateCurrentAccountAndSignInHistory(account)
        // The plain email, not the encrypted one, is stored as the last signed-in user name.
        AccountManager.saveLastSignedInUserName(email)
        onSuccess(account)
    }
}
