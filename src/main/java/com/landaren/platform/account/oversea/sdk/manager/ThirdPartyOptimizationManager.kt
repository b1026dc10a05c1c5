/*
 * Resolves what happens after a third-party sign-in that returned an action ticket, by calling the
 * account backend at PorteOSInfo.apiUrl. getActionTicketInfo asks the verifier API whether the
 * third-party email is already bound and hands that email to either onNeedLinkExisting or
 * onNeedCreateNew. registerByThirdParty and bindThirdPartyBySToken each post the same ticket to
 * the passport API, one with an optional password and one with the signed-in account's stoken
 * cookie. Each routes its response entity through a private handler that builds an Account and
 * stores it in AccountManager before calling onSuccess. Failures are reported through onFailure
 * rather than thrown, and every public method stops early with code -20002 if HttpUtils.create
 * returns no service.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.PorteOSInfo
import com.landaren.platform.account.oversea.sdk.data.remote.api.PassportApi
import com.landaren.platform.account.oversea.sdk.data.remote.api.VerifierApi
import com.landaren.platform.account.oversea.sdk.data.remote.entity.BindThirdPartyBySTokenEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.GetActionTicketInfoEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.RegisterByThirdPartyEntity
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

internal object ThirdPartyOptimizationManager {
    /**
     * 获取回调码信息请求后的处理
     */
    private fun handleGetActionTicketInfoEntity(
        entity: GetActionTicketInfoEntity,
        onFailure: (AccountException) -> Unit,
        onNeedLinkExisting: (thirdPartyEmail: String) -> Unit,
        onNeedCreateNew: (thirdPartyEmail: String) -> Unit,
    ) {
        // 邮箱是否已绑定
        val thirdPartyBounded = entity.bindThirdPartyExt?.thirdPartyEmailBounded
        // The flag is null when bindThirdPartyExt is absent or lacks the field. This check runs
        // before the email check, so a response missing both reports the flag message.
        if (thirdPartyBounded == null) {
            onFailure.invoke(
                AccountNetUnExpectedException(
                    msg = "thirdPartyBounded is null in getActionTicketInfoOnThirdPartyOptimization"
                )
            )
            return
        }

        // 第三方邮箱
        val thirdPartyEmail = entity.bindThirdPartyExt?.thirdPartyEmail
        // An empty email is rejected as well as a null one. Passing this check smart-casts
        // thirdPartyEmail to a non-null String for both callbacks.
        if (thirdPartyEmail.isNullOrEmpty()) {
            onFailure.invoke(
                AccountNetUnExpectedException(
                    msg = "thirdPartyEmail is null or empty in getActionTicketInfoOnThirdPartyOptimization"
                )
            )
            return
        }

        // 回调结果
        if (thirdPartyBounded) {
            // 需要关联已存在账户
            onNeedLinkExisting.invoke(thirdPartyEmail)
        } else {
            // 需要注册新账户
            onNeedCreateNew.invoke(thirdPartyEmail)
        }
    }

    /**
     * 注册账户请求后的结果结果
     */
    private fun handleRegisterByThirdPartyEntity(
        entity: RegisterByThirdPartyEntity,
        loginType: LoginType,
        thirdPartyToken: String,
        thirdPartySignInTime: Long,
        onSuccess: (Account) -> Unit,
        onFailure: (AccountException) -> Unit,
    ) {
        // The Account is built from the response together with the caller's login type,
        // third-party token and sign-in time, none of which come from the server. A null result is
        // treated as an unexpected response.
        val account = entity.toAccount(
            loginType = loginType,
            thirdPartyToken = thirdPartyToken,
            signInTime = thirdPartySignInTime,
        )
        if (account == null) {
            // A failure event with errorType -10000 is reported before onFailure runs, and
            // onSuccess is not called on this path.
            ReportUtils.reportOtherLoginEndFailure(
                type = OtherLoginInEvent.fromLoginType(loginType),
                errorType = -10000
            )
            onFailure.invoke(
                AccountNetUnExpectedException(
                    msg = "account is null in ${this.javaClass.simpleName}",
                )
            )
            return
        }
        // The current account and sign-in history are updated before onSuccess runs, so the
        // callback executes after the new account has been stored.
        AccountManager.updateCurrentAccountAndSignInHistory(account)
        onSuccess.invoke(account)
    }

    /**
     * 账号已注册或关联未注册账户后请求接口后的处理
     */
    private fun handleBindThirdPartyBySTokenEntity(
        entity: BindThirdPartyBySTokenEntity,
        loginType: LoginType,
        thirdPartyToken: String,
        thirdPartySignInTime: Long,
        onSuccess: (Account) -> Unit,
        onFailure: (AccountException) -> Unit,
    ) {
        // Mirrors handleRegisterByThirdPartyEntity step for step, including the -10000 report and
        // the account update, so a change to one handler likely belongs in both.
        val account = entity.toAccount(
            loginType = loginType,
            thirdPartyToken = thirdPartyToken,
            signInTime = thirdPartySignInTime
        )
        if (account == null) {
            ReportUtils.reportOtherLoginEndFailure(
                type = OtherLoginInEvent.fromLoginType(loginType),
                errorType = -10000
            )
            onFailure.invoke(
                AccountNetUnExpectedException(
                    msg = "account is null in ${this.javaClass.simpleName}",
                )
            )
            return
        }
        AccountManager.updateCurrentAccountAndSignInHistory(account)
        onSuccess.invoke(account)
    }


    /**
     * 获取 actionTicket 信息
     */
    fun getActionTicketInfo(
        actionTicket: String,
        onNeedLinkExisting: (thirdPartyEmail: String) -> Unit,
        onNeedCreateNew: (thirdPartyEmail: String) -> Unit,
        onFailure: (AccountException) -> Unit,
    ) {
        // The service is created anew on each call, and a null result ends the method with only a
        // log and onFailure.
        val service = HttpUtils.create(
            VerifierApi::class.java,
            host = PorteOSInfo.apiUrl
        )
        if (service == null) {
            // 状态异常，直接退出
            val msg = "service is null in getActionTicketInfo"
            LogUtils.e(
                module = Module.API,
                tag = "token/getActionTicketInfo/failed",
                msg = msg
            )
            onFailure.invoke(
                AccountSystemException(
                    code = -20002,
                    msg = "sign in api service is null"
                )
            )
            return
        }

        // The same map feeds both createSign and createBody, so a parameter must be added to this
        // map for the signature to cover it.
        val params = hashMapOf(
            "action_type" to "bind_thirdparty",
            "action_ticket" to actionTicket
        )
        // Success entities go to handleGetActionTicketInfoEntity, which decides between the two
        // email callbacks, while failure responses are forwarded to onFailure unchanged.
        service.getActionTicketInfo(
            headers = RequestUtils.createHeaders(),
            sign = RequestUtils.createSign(params),
            data = RequestUtils.createBody(params)
        ).dispatchDefault().handleResponse(
            onGetEntitySuccessResponse = { handleGetActionTicketInfoEntity(it, onFailure, onNeedLinkExisting, onNeedCreateNew) },
            onFailureResponse = { onFailure.invoke(it) }
        )
    }

    /**
     * 通过注册、关联账户等方式获取到账号
     */
    fun registerByThirdParty(
        loginType: LoginType,
        actionTicket: String,
        thirdPartyToken: String,
        thirdPartySignInTime: Long,
        password: String?,
        onSuccess: (Account) -> Unit,
        onFailure: (AccountException) -> Unit,
        onNeedStrongPassword: (uiText: String) -> Unit,
    ) {
        // Uses PassportApi instead of the VerifierApi used by getActionTicketInfo, with the same
        // host and the same -20002 failure when creation returns null.
        val service = HttpUtils.create(
            PassportApi::class.java,
            host = PorteOSInfo.apiUrl
        )
        if (service == null) {
            // 状态异常，直接退出
            val msg = "service is null in registerByThirdParty"
            LogUtils.e(
                module = Module.API,
                tag = "thirdLogin/registerByThirdParty/failed",
                msg = msg
            )
            onFailure.invoke(
                AccountSystemException(
                    code = -20002,
                    msg = "sign in api service is null"
                )
            )
            return
        }

        // A non-null password is encrypted with RSAUtils.encryptByPublicKey before it enters the
        // parameters. A null password leaves encryptedPassword null, but the "password" key is
        // still put in the map.
        val encryptedPassword = password?.let { RSAUtils.encryptByPublicKey(it) }
        // token_type is always 1. Because the map mixes strings and an Int, it is typed with
        // nullable Any values, and that same map is signed and sent.
        val params = hashMapOf(
            "action_ticket" to actionTicket,
            "password" to encryptedPassword,
            "token_type" to 1
        )
        // This is the only request here that passes onNeedStrongPassword to handleResponse, and it
        // forwards the server's UI text to the caller as is.
        service.registerByThirdParty(
            headers = RequestUtils.createHeaders(),
            sign = RequestUtils.createSign(params),
            body = RequestUtils.createBody(params)
        ).dispatchDefault().handleResponse(
            onGetEntitySuccessResponse = {
                handleRegisterByThirdPartyEntity(
                    entity = it,
                    loginType = loginType,
                    thirdPartyToken = thirdPartyToken,
                    thirdPartySignInTime = thirdPartySignInTime,
                    onSuccess = onSuccess,
                    onFailure = onFailure,
                )
            },
            onFailureResponse = { onFailure.invoke(it) },
            onNeedStrongPassword = { onNeedStrongPassword.invoke(it) }
        )
    }


    /**
     * 通过 actionTicket 和当前已登录的 stoken 绑定第三方 token
     */
    fun bindThirdPartyBySToken(
        loginType: LoginType,
        actionTicket: String,
        thirdPartyToken: String,
        thirdPartySignInTime: Long,
        onSuccess: (Account) -> Unit,
        onFailure: (AccountException) -> Unit,
    ) {
        val service = HttpUtils.create(
            PassportApi::class.java,
            host = PorteOSInfo.apiUrl
        )
        // Each early exit calls onFailure with code -20002, matching the other two public methods.
        if (service == null) {
            // 状态异常，直接退出
            val msg = "service is null in bindThirdPartyBySToken"
            LogUtils.e(
                module = Module.API,
                tag = "thirdLogin/bindThirdPartyBySToken/failed",
                msg = msg
            )
            onFailure.invoke(AccountSystemException(code = -20002, msg = "sign in api service is null"))
            return
        }

        // Binding requires an already signed-in account, and its stoken is what authorizes the
        // request.
        val currentAccount = AccountManager.getCurrentAccount()
        val stoken = currentAccount?.sToken

        // All three conditions must hold: an account exists, isValid() returns true, and sToken is
        // non-null. If any fails, no request is sent and the caller receives code -20008.
        if (currentAccount != null && currentAccount.isValid() && stoken != null) {
            // The id paired with the token depends on its version. A v2 stoken produces
            // "stoken=<token>;mid=<mid>", and any other stoken produces
            // "stoken=<token>;stuid=<aid>".
            val cookie = if (stoken.isV2()) {
                "stoken=${stoken.tokenStr};mid=${currentAccount.mid}"
            } else {
                "stoken=${stoken.tokenStr};stuid=${currentAccount.aid}"
            }
            // The cookie is passed to createHeaders as extra headers. The other two requests call
            // createHeaders with no arguments.
            val headers = RequestUtils.createHeaders(
                headers = mapOf(
                    "Cookie" to cookie
                )
            )
            // The body carries only the action ticket. The account being bound to is identified
            // solely by the cookie header.
            val params = hashMapOf(
                "action_ticket" to actionTicket,
            )
            service.bindThirdPartyBySToken(
                headers = headers,
                sign = RequestUtils.createSign(params),
                body = RequestUtils.createBody(params)
            ).dispatchDefault().handleResponse(
                onGetEntitySuccessResponse = {
                    handleBindThirdPartyBySTokenEntity(
                        entity = it,
                        loginType = loginType,
                        thirdPartyToken = thirdPartyToken,
                        thirdPartySignInTime = thirdPartySignInTime,
                        onSuccess = onSuccess,
                        onFailure = onFailure,
                    )
                },
                onFailureResponse = { onFailure.invoke(it) },
            )
        } else {
            // stoken 无效，本地登录态异常
            onFailure.invoke(
                AccountSystemException(
                    -20008, "currentAccount is null or invalid in bindThirdPartyBySToken"
                )
            )
            // This warning is logged after onFailure has already been invoked, so it is written
            // even if the callback ends the sign-in flow.
            LogUtils.w(
                module = Module.API,
                tag = "token/getBySToken/failed",
                msg = "stoken is not valid, getBySToken failure"
            )
        }
    }
}
