/*
 * Exchanges and verifies the user's account tokens against the account API and reports each
 * outcome through a callback or lambda. Every request method follows the same path: it creates a
 * service with HttpUtils.create for PorteOSInfo.apiUrl, builds headers, a sign and a body, moves
 * the call onto a scheduler with dispatchDefault, and maps the reply to success, an
 * AccountApiException or an AccountSystemException. State is shared through AccountManager, which
 * supplies the current account and sign-in history and receives rebuilt accounts, and
 * AccountExtensionManager, which supplies the bind action ticket. autoSignInVerify and
 * accountListSignInVerify pick an account and go through sTokenOrGameTokenVerify, which verifies
 * the SToken or else trades a game token for one. When the server demands Vietnamese real-name
 * checks, the verify and game-token paths run RealnameManager and then repeat themselves with the
 * returned ticket.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.PorteOSInfo
import com.landaren.platform.account.oversea.sdk.data.remote.api.PassportApi
import com.landaren.platform.account.oversea.sdk.data.remote.api.getPassportTokenService
import com.landaren.platform.account.oversea.sdk.data.remote.api.TokenApiService
import com.landaren.platform.account.oversea.sdk.data.remote.api.VerifierApi
import com.landaren.platform.account.oversea.sdk.data.remote.entity.TokenEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.thirdparty.toAccount
import com.landaren.platform.account.oversea.sdk.data.remote.entity.token.toAccount
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountApiException
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.domain.model.toAccountNetException
import com.landaren.platform.account.oversea.sdk.domain.model.AccountSystemException
import com.landaren.platform.account.oversea.sdk.domain.model.Token
import com.landaren.platform.account.oversea.sdk.internal.report.ReportUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.extensions.dispatchDefault
import com.landaren.platform.account.oversea.sdk.internal.shared.extensions.subscribeNext
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import com.landaren.platform.account.oversea.sdk.internal.shared.network.HttpUtils
import com.landaren.platform.account.oversea.sdk.internal.utils.network.RequestUtils
import com.landaren.platform.account.oversea.sdk.manager.callback.ExchangeTokenCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.GetActionTicketBySTokenCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IGetActionTicketInfoCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IGetCrossTokenUrlCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IThirdPartyBindBySTokenCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.ITokenSignInCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.VerifySTokenCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.VerifyTokenCallback
import com.landaren.platform.utilities.AESUtils
import java.util.concurrent.TimeUnit

/***
 *  通过各类Token获取用户信息, 以及token验证相关功能
 */
object TokenManager {
    /**
     * Label for the cross-token flow, used in its log messages, log paths and error texts and
     * passed to getPassportTokenService.
     */
    const val CROSS_LOGIN_FUNC = "getCrossTokenUrlBySToken"

    /**
     * 根据SToken获取用户的其他Token. 内部使用当前保存的SToken
     * @param dstTokenTypes 需要获取的Token类型code列表
     */
    @JvmStatic
    fun getBySToken(
        dstTokenTypes: List<Int>,
        callback: ExchangeTokenCallback? = null
    ) {
        // The current account is read once; its loginType, thirdPartyToken and sign-in time are
        // copied into the account rebuilt from the response.
        val account = AccountManager.getCurrentAccount()
        val sToken = account?.sToken
        // All three checks are needed; keeping sToken in a local lets the compiler treat it as
        // non-null for the cookie and the lambda below.
        if (account == null || !account.isValid() || sToken == null) {
            // An invalid account fails with -20008 before any service is created or any request is
            // sent.
            callback?.onFailure(
                AccountSystemException(-20008, "Account is not valid, check if user signed in")
            )

            LogUtils.w(
                msg = "stoken is not valid, getBySToken failure",
                path = "token/getBySToken/failed",
                module = Module.API,
            )
            // Stops here so no request is made with an absent token.
            return
        }

        // A fresh service is built on every call; a null result means no client could be made for
        // the host and is reported as -20002.
        val serviceApi = HttpUtils.create(
            klass = TokenApiService::class.java,
            host = PorteOSInfo.apiUrl
        )

        if (serviceApi == null) {
            LogUtils.e(
                msg = "service is null in getBySToken",
                path = "porteOSNonUI/service/null",
                module = Module.API,
            )
            callback?.onFailure(
                AccountSystemException(-20002, "sign in api service is null")
            )
            return
        }
        // The SToken, mid and aid travel in the Cookie header, while the requested token types go
        // in the signed body.
        val cookie = RequestUtils.createCookieHeader(
            token = sToken,
            mid = account.mid,
            aid = account.aid
        )

        // The sign and the body are both built from this one map.
        val params = hashMapOf("dst_token_types" to dstTokenTypes)
        val sign = RequestUtils.createSign(params)
        val body = RequestUtils.createBody(params)

        serviceApi
            .getBySToken(
                headers = RequestUtils.createHeaders(headers = cookie),
                sign = sign,
                body = body
            )
            .dispatchDefault()
            .subscribeNext(
                onNext = { response ->
                    if (!response.isSuccess()) {
                        // A non-success API code is passed through with the server's retCode and
                        // message, and the stored account is left unchanged.
                        callback?.onFailure(AccountApiException(apiErrorCode = response.retCode, action = "getBySToken", response.message))
                        return@subscribeNext
                    }

                    val account = response.data
                        ?.toAccount(
                            loginType = account.loginType,
                            sToken = sToken,
                            thirdPartyToken = account.thirdPartyToken,
                            sTokenCreatedTime = account.thirdPartySignInTime
                        )

                    if (account == null) {
                        // The check is on the newly built account, which shadows the outer one;
                        // the arguments to toAccount above still read the outer, stored account
                        // because the new name is not in scope until its initializer ends. A
                        // missing data block or a failed conversion ends here as -20003.
                        callback?.onFailure(
                            AccountSystemException(
                                -20003,
                                "Data is null in getBySToken"
                            )
                        )
                        // On success the rebuilt account replaces the current one before the
                        // callback runs, so the callback already sees the updated AccountManager
                        // state.
                        return@subscribeNext
                    }

                    AccountManager.updateCurrentAccount(account)
                    callback?.onSuccess(account)
                },
                onError = {
                    callback?.onFailure(it.toAccountNetException())
                }
            )
    }

    /**
     * 验证当前账号保存的SToken或GameToken
     *
     * 如果验证失败, 只返回失败, 不会重新帮用户登录
     */
    @JvmStatic
    fun autoSignInVerify(callback: ITokenSignInCallback? = null) {
        // Only a null account is rejected here; isValid is not checked, and
        // sTokenOrGameTokenVerify decides by which token the account holds.
        val currentAccount = AccountManager.getCurrentAccount()
        // With no signed-in account the call fails at once with -20008.
        if (currentAccount == null) {
            callback?.onFailure(
                AccountSystemException(
                    -20008,
                    "Account is not valid, check if user signed in"
                )
            )
            return
        }

        // The result reaches the caller's callback through the wrapper callbacks that
        // sTokenOrGameTokenVerify creates.
        sTokenOrGameTokenVerify(currentAccount, callback)
    }

    /**
     * 验证登录历史列表中的账号登录态
     */
    @JvmStatic
    fun accountListSignInVerify(
        aid: String,
        callback: ITokenSignInCallback? = null,
        realNameParam: String? = null,
    ) {
        // The history is searched by aid and find returns the first match, so if two entries share
        // an aid only the earlier one is verified.
        val account = AccountManager.getSignInHistory().data
            .find { it.account.aid == aid }?.account

        // An aid that is not in the history fails with -20008.
        if (account == null) {
            callback?.onFailure(
                AccountSystemException(
                    -20008,
                    "Account is not valid, check if user signed in"
                )
            )
            return
        }

        // The history entry is verified with the same SToken or game token rules as the current
        // account.
        sTokenOrGameTokenVerify(account, callback)
    }

    /**
     * 验证当前保存的SToken
     *
     * 如果验证失败, 只返回失败, 不会重新帮用户登录
     */
    @JvmStatic
    fun verifySToken(
        currentAccount: Account,
        callback: VerifySTokenCallback? = null,
        realNameParam: String? = null,
    ) {
        // The service is created before the SToken is checked, so a missing service is reported as
        // -20002 ahead of a missing token.
        val serviceApi = HttpUtils.create(
            klass = TokenApiService::class.java,
            host = PorteOSInfo.apiUrl
        )

        if (serviceApi == null) {
            LogUtils.e(
                msg = "service is null in verifySToken",
                path = "porteOSNonUI/service/null",
                module = Module.API,
            )
            callback?.onFailure(AccountSystemException(-20002, "sign in api service is null"))
            return
        }

        // A missing SToken fails with -20008 and returns from verifySToken itself, since run is
        // inlined.
        val sToken = currentAccount.sToken ?: run {
            callback?.onFailure(
                AccountSystemException(
                    -20008,
                    "Account is not valid, check if user signed in"
                )
            )
            return
        }
        val mid = currentAccount.mid
        val aid = currentAccount.aid
        val cookie = RequestUtils.createCookieHeader(
            token = sToken,
            mid = mid,
            aid = aid
        )

        // The Cookie entry is rebuilt with an stuid pair appended; for a cookie value X and aid
        // "123" it becomes "X;stuid=123", and a null aid leaves "stuid=" empty.
        val headers = mapOf("Cookie" to "${cookie["Cookie"]};stuid=${aid ?: ""}")

        // This endpoint returns a wrapped response, with body() for the result and headers() for
        // the real-name ticket. The branches are checked in order: invalid token, real-name
        // needed, success, then any other result, so only the first match runs.
        serviceApi
            .verifySToken(
                headers = RequestUtils.createHeaders(
                    realNameParam = realNameParam,
                    headers = headers
                ),
            )
            .dispatchDefault()
            .subscribeNext(
                onNext = { response ->
                    if (response.body()?.isTokenInvalid() == true) {
                        // token无效, 返回错误
                        callback?.onFailure(
                            AccountApiException(-20352, "sToken is invalid in verifySToken", null)
                        )
                    } else if (response.body()?.needVNRealname() == true) {
                        // 需要实名认证 | Need real name auth
                        ReportUtils.reportSignInVNRealnameStart()
                        // The real-name action ticket comes in the x-rpc-real_name response
                        // header, not in the body.
                        val actionTicket = response.headers().get("x-rpc-real_name")
                        // A real-name demand without a ticket cannot proceed and fails with
                        // -20107.
                        if (actionTicket.isNullOrEmpty()) {
                            callback?.onFailure(
                                AccountApiException(
                                    -20107,
                                    "vn realname required but action ticket is null or empty",
                                    null
                                )
                            )
                            // Returns from the onNext lambda only; the stream subscription itself
                            // is unaffected.
                            return@subscribeNext
                        }
                        // After the user passes real-name checks, verifySToken runs again with the
                        // ticket as realNameParam, which goes into createHeaders; the same caller
                        // callback receives the final result, and a real-name failure is forwarded
                        // to it unchanged.
                        RealnameManager.startVietnamRealName(
                            actionTicket = actionTicket,
                            onSuccess = {
                                verifySToken(currentAccount, callback, actionTicket)
                            },
                            onFailure = {
                                callback?.onFailure(it)
                            }
                        )
                    } else if (response.body()?.isSuccess() == true) {
                        // 验证成功
                        val account = response.body()?.data?.toAccount(
                            currentAccount = currentAccount,
                            loginType = currentAccount.loginType,
                            sTokenCreatedTime = currentAccount.thirdPartySignInTime,
                            thirdPartyToken = currentAccount.thirdPartyToken
                        )
                        // On success the rebuilt account is only handed to the callback; unlike
                        // getBySToken, this method does not write it to AccountManager.
                        if (account != null) {
                            callback?.onSuccess(account)
                            LogUtils.i(
                                msg = "verifySToken success",
                                path = "token/verifySToken/success",
                                module = Module.API,
                            )
                        } else {
                            // A success reply without usable data is reported with the same -20352
                            // code as an invalid token, here with an empty message instead of
                            // null.
                            callback?.onFailure(AccountApiException(-20352, "sToken is invalid in verifySToken", ""))
                        }
                    } else {
                        // 验证失败
                        callback?.onFailure(
                            AccountApiException(
                                apiErrorCode = response.body()?.retCode ?: -10000,
                                action = "verifySToken",
                                apiMessage = response.body()?.message
                            )
                        )
                        // Logged after the callback; when the body is null, the failure carries
                        // -10000 and a null message.
                        LogUtils.i(
                            msg = "verifySToken failed: code=${response.body()?.retCode}, msg=${response.body()?.message}",
                            path = "token/verifySToken/failed",
                            module = Module.API,
                        )
                    }
                },
                onError = {
                    callback?.onFailure(it.toAccountNetException())
                    LogUtils.e(
                        msg = "verifySToken exception",
                        throwable = it,
                        path = "porteOSNonUI/tokenVerify/SToken",
                        module = Module.API,
                    )
                },
            )
    }

    /**
     * 验证当前保存的CookieToken
     *
     * 如果验证失败, 只返回失败, 不会重新帮用户登录
     */
    @JvmStatic
    fun verifyCookieToken(
        cToken: Token.CToken,
        account: Account,
        callback: VerifyTokenCallback? = null
    ) {
        // Same request pattern as verifySToken, but the reply is a plain result with no real-name
        // branch.
        val serviceApi = HttpUtils.create(
            klass = TokenApiService::class.java,
            host = PorteOSInfo.apiUrl
        )

        if (serviceApi == null) {
            LogUtils.e(
                msg = "service is null in verifySToken",
                path = "porteOSNonUI/service/null",
                module = Module.API,
            )
            // The token is passed back with every outcome, as the same VerifyTokenCallback type
            // serves both cookie and L tokens.
            callback?.onFailure(cToken, AccountSystemException(-20002, "sign in api service is null"))
            return
        }

        val mid = account.mid
        val aid = account.aid
        // The cookie is built from the CToken, not the SToken.
        val cookie = RequestUtils.createCookieHeader(
            token = cToken,
            mid = mid,
            aid = aid
        )

        // Only the cookie header identifies the caller; no sign or body is sent.
        serviceApi
            .verifyCookieToken(
                RequestUtils.createHeaders(
                    headers = cookie
                )
            ).dispatchDefault()
            .subscribeNext(
                onNext = { response ->
                    if (!response.isSuccess()) {
                        // A non-success code fails with the server's retCode and message under the
                        // action name verifyCookieToken.
                        callback?.onFailure(cToken, AccountApiException(response.retCode, "verifyCookieToken", response.message))
                        LogUtils.i(
                            msg = "verifyCookieToken failed: code=${response.retCode}, msg=${response.message}",
                            path = "token/verifyCToken/failed",
                            module = Module.API,
                        )
                        // Skips the success callback and log that follow.
                        return@subscribeNext
                    }

                    callback?.onSuccess(cToken)
                    LogUtils.i(
                        msg = "verifyCookieToken success",
                        path = "token/verifyCToken/success",
                        module = Module.API,
                    )
                },
                onError = {
                    callback?.onFailure(cToken, it.toAccountNetException())
                    LogUtils.e(
                        msg = "verifyCookieToken exception",
                        throwable = it,
                        path = "porteOSNonUI/tokenVerify/CToken",
                        module = Module.API,
                    )
                },
            )

    }

    /**
     * 验证当前保存的LToken
     *
     * 如果验证失败, 只返回失败, 不会重新帮用户登录
     */
    @JvmStatic
    fun verifyLToken(
        lToken: Token.LToken,
        account: Account,
        callback: VerifyTokenCallback? = null
    ) {
        // Mirrors verifyCookieToken, with the LToken in the cookie and its own log paths.
        val serviceApi = HttpUtils.create(
            klass = TokenApiService::class.java,
            host = PorteOSInfo.apiUrl
        )

        if (serviceApi == null) {
            LogUtils.e(
                msg = "service is null in verifyLToken",
                path = "porteOSNonUI/service/null",
                module = Module.API,
            )
            // The failing LToken is returned with the error so the caller can tell which token
            // failed.
            callback?.onFailure(lToken, AccountSystemException(-20002, "sign in api service is null"))
            return
        }
        val mid = account.mid
        val aid = account.aid
        // The cookie is built from the LToken with the account's mid and aid.
        val cookie = RequestUtils.createCookieHeader(
            token = lToken,
            mid = mid,
            aid = aid
        )

        // The LToken verify request carries only headers, with no sign or body.
        serviceApi
            .verifyLToken(
                RequestUtils.createHeaders(
                    headers = cookie
                )
            )
            .dispatchDefault()
            .subscribeNext(
                onNext = { response ->
                    if (!response.isSuccess()) {
                        // A non-success code fails with the server's retCode and message, tagged
                        // verifyLToken.
                        callback?.onFailure(lToken, AccountApiException(response.retCode, "verifyLToken", response.message))
                        LogUtils.i(
                            msg = "verifyLToken failed: code=${response.retCode}, msg=${response.message}",
                            path = "token/verifyLToken/failed",
                            module = Module.API,
                        )
                        // Returning here keeps onSuccess from also running.
                        return@subscribeNext
                    }
                    callback?.onSuccess(lToken)
                    LogUtils.i(
                        msg = "verifyLToken success",
                        path = "token/verifyLToken/success",
                        module = Module.API,
                    )
                },
                onError = {
                    callback?.onFailure(lToken, it.toAccountNetException())
                    LogUtils.e(
                        msg = "verifyLToken exception",
                        throwable = it,
                        path = "porteOSNonUI/tokenVerify/LToken",
                        module = Module.API,
                    )
                },
            )
    }

    /**
     * get bind third-party action ticket info
     */
    @JvmStatic
    fun getActionTicketInfo(
        callback: IGetActionTicketInfoCallback?
    ) {
        // The ticket from the in-memory fields is preferred; the other source is used when those
        // fields are null or hold no ticket.
        val bindThirdPartyActionTicket = AccountExtensionManager.getMemoryFields()?.bindThirdPartyActionTicket ?: AccountExtensionManager.getBindThirdPartyActionTicket()

        // A null service triggers the run block, which reports -20002 and returns from the whole
        // method.
        val serviceApi = HttpUtils.create(
            klass = VerifierApi::class.java,
            host = PorteOSInfo.apiUrl
        ) ?: run {
            LogUtils.e(
                msg = "service is null in getActionTicketInfo",
                path = "token/getActionTicketInfo/failed",
                module = Module.API,
            )
            callback?.onFailure(
                failure = AccountSystemException(
                    code = -20002,
                    msg = "sign in api service is null"
                )
            )
            return
        }

        // No cookie is sent; the action type and ticket in the signed body identify the request.
        val params = hashMapOf(
            "action_type" to "bind_thirdparty",
            "action_ticket" to bindThirdPartyActionTicket
        )

        val sign = RequestUtils.createSign(params)
        val body = RequestUtils.createBody(params)
        // Default headers only, since this request is tied to the ticket rather than to an SToken.
        serviceApi.getActionTicketInfo(
            headers = RequestUtils.createHeaders(),
            sign = sign,
            data = body
        ).dispatchDefault()
            .subscribeNext(onNext = {
                val response = it.body() ?: run {
                    // An empty body fails with the HTTP status code from it.code() as the error
                    // code.
                    callback?.onFailure(failure = AccountApiException(it.code(), "getActionTicketInfo", null))
                    return@subscribeNext
                }
                if (response.isSuccess()) {
                    // The success callback needs both the bound flag and the email; if either is
                    // absent the call fails even though the server reported success.
                    val thirdPartyBounded = response.data?.bindThirdPartyExt?.thirdPartyEmailBounded
                    val thirdPartyEmail = response.data?.bindThirdPartyExt?.thirdPartyEmail
                    // Example: a bound flag of true with a null email goes to the failure branch,
                    // carrying the response's own retCode.
                    if (thirdPartyBounded != null && thirdPartyEmail != null) {
                        callback?.onSuccess(thirdPartyBounded, thirdPartyEmail)
                    } else {
                        callback?.onFailure(
                            failure = AccountApiException(
                                apiErrorCode = response.retCode,
                                action = "get action ticket info failed, thirdPartyBounded=$thirdPartyBounded, thirdPartyEmail=$thirdPartyEmail",
                                apiMessage = response.message
                            )
                        )
                        LogUtils.i(
                            msg = "getActionTicketInfo failed: thirdPartyBounded=$thirdPartyBounded, thirdPartyEmail=$thirdPartyEmail",
                            path = "token/getActionTicketInfo/failed",
                            module = Module.API
                        )
                    }
                } else {
                    // A non-success reply is logged first and then reported with the server's code
                    // and message.
                    LogUtils.i(
                        msg = "getActionTicketInfo failed: code=${response.retCode}, msg=${response.message}",
                        path = "token/getActionTicketInfo/failed",
                        module = Module.API
                    )
                    callback?.onFailure(
                        failure = AccountApiException(
                            apiErrorCode = response.retCode,
                            action = "get action ticket info failed, code=${response.retCode}, msg=${response.message}",
                            apiMessage = response.message
                        )
                    )
                }
            }, onError = {
                callback?.onFailure(failure = it.toAccountNetException())
            })
    }

    /**
     * Checks the current account and its SToken, then passes their values to the private
     * getActionTicketBySToken.
     */
    @JvmStatic
    fun getActionTicket(actionType: String, callback: GetActionTicketBySTokenCallback? = null) {
        // The signed-in account is the only source used; there is no account parameter.
        val account = AccountManager.getCurrentAccount()
        val sToken: Token.SToken? = account?.sToken
        // A missing or invalid account, or one without an SToken, fails with -20008 and sends
        // nothing.
        if (account == null || !account.isValid() || sToken == null) {
            callback?.onFailure(
                AccountSystemException(-20008, "Account is not valid, check if user signed in")
            )
            return
        }
        // aid is converted to Long; a non-numeric aid such as "12a" becomes null and is sent as a
        // null uid.
        getActionTicketBySToken(
            actionType = actionType,
            aid = account.aid?.toLongOrNull(),
            sTokenStr = sToken.tokenStr,
            mid = account.mid,
            callback = callback
        )
    }

    /**
     * Bind a third party account with current stoken.
     * @param thirdPartyToken third party account token
     */
    @Deprecated(message = "Use ThirdPartySignInManager.bindThirdPartyBySToken instead")
    @JvmStatic
    fun bindThirdPartyBySToken(
        thirdPartyType: ThirdPartyType,
        thirdPartyToken: String,
        callback: IThirdPartyBindBySTokenCallback? = null
    ) {
        // The third-party type code becomes the loginType of the account built from the response.
        val loginType = thirdPartyType.typeCode
        // The service is created before the account is checked, so a missing service is reported
        // ahead of an invalid account.
        val serviceApi = HttpUtils.create(
            klass = PassportApi::class.java,
            host = PorteOSInfo.apiUrl
        ) ?: run {
            LogUtils.e(
                msg = "service is null in getActionTicketInfo",
                path = "token/getActionTicketInfo/failed",
                module = Module.API,
            )
            callback?.onFailure(
                failure = AccountSystemException(
                    code = -20002,
                    msg = "sign in api service is null"
                )
            )
            return
        }
        // The bind ticket is found the same way as in getActionTicketInfo.
        val bindThirdPartyActionTicket = AccountExtensionManager.getMemoryFields()?.bindThirdPartyActionTicket ?: AccountExtensionManager.getBindThirdPartyActionTicket()
        val account = AccountManager.getCurrentAccount()
        val sToken: Token.SToken? = account?.sToken
        // Without a valid current account and SToken the bind fails with -20008 and no request is
        // sent.
        if (account == null || !account.isValid() || sToken == null) {
            callback?.onFailure(
                AccountSystemException(-20008, "Account is not valid, check if user signed in")
            )

            LogUtils.w(
                msg = "stoken is not valid, getBySToken failure",
                path = "token/getBySToken/failed",
                module = Module.API,
            )
            return
        }
        // The cookie depends on the SToken version: a v2 token is paired with mid, any other with
        // stuid set to aid. With tokenStr "abc" and mid "m1", a v2 token gives
        // "stoken=abc;mid=m1".
        val cookie = when (sToken.isV2()) {
            true -> {
                mapOf(
                    "Cookie" to "stoken=${sToken.tokenStr};" +
                    "mid=${account.mid}"
                )
            }

            false -> {
                mapOf(
                    "Cookie" to "stoken=${sToken.tokenStr};" +
                    "stuid=${account.aid}"
                )
            }
        }
        // The body holds only the action ticket; the user is identified by the cookie.
        val params = hashMapOf(
            "action_ticket" to bindThirdPartyActionTicket
        )
        serviceApi.bindThirdPartyBySToken(
            headers = RequestUtils.createHeaders(headers = cookie),
            sign = RequestUtils.createSign(params),
            body = RequestUtils.createBody(params)
        ).dispatchDefault()
            .subscribeNext(onNext = {
                val response = it.body() ?: run {
                    // An empty body fails with the HTTP status code as the error code.
                    callback?.onFailure(failure = AccountApiException(it.code(), "bindThirdPartyBySToken", null))
                    return@subscribeNext
                }
                if (response.isSuccess()) {
                    // The new account is built from the response with the given third-party token
                    // and type code.
                    val data = response.data
                    val accountNew = data?.toAccount(
                        loginType = loginType,
                        token = thirdPartyToken
                    )
                    // A missing data block or a failed conversion ends as -20003.
                    if (data == null || accountNew == null) {
                        callback?.onFailure(
                            failure = AccountSystemException(
                                code = -20003,
                                msg = "Data is null in bindThirdPartyBySToken"
                            )
                        )
                        return@subscribeNext
                    }
                    // Unlike getBySToken, a successful bind updates the sign-in history as well as
                    // the current account.
                    AccountManager.updateCurrentAccountAndSignInHistory(accountNew)
                    callback?.onSuccess(accountNew)
                } else {
                    // Failures here are logged at debug level before the callback.
                    LogUtils.d(
                        msg = "bindThirdPartyBySToken failed: code=${response.retCode}, msg=${response.message}",
                        path = "token/bindThirdPartyBySToken/failed",
                        module = Module.API
                    )
                    // The server code and message are carried both in the action text and as
                    // fields of the exception.
                    callback?.onFailure(
                        failure = AccountApiException(
                            apiErrorCode = response.retCode,
                            action = "bindThirdPartyBySToken failed, code=${response.retCode}, msg=${response.message}",
                            apiMessage = response.message
                        )
                    )
                }
            }, onError = {
                callback?.onFailure(it.toAccountNetException())
            })
    }

    /**
     * Produces an auth ticket for another package from the current SToken. The reply goes to
     * handleResponse with a success handler, the caller's onFailure and an onTokenInvalid handler,
     * so the caller receives results through these three lambdas instead of a callback object.
     */
    @JvmStatic
    fun createAuthTicketBySToken(
        sourcePackageName: String,
        authorizeKey: String,
        onSuccess: (authTicket: String, email: String?, accountName: String?, nickName: String?) -> Unit,
        onFailure: (cause: AccountException) -> Unit,
        onTokenInvalid: () -> Unit,
    ) {
        // Only the current account is used; a missing or invalid one, or one without an SToken,
        // fails with -20008.
        val account = AccountManager.getCurrentAccount()
        val sToken: Token.SToken? = account?.sToken
        if (account == null || !account.isValid() || sToken == null) {
            // The debug log includes the account, the token and the isValid result.
            LogUtils.d(
                msg = "stoken is not valid, currentAccount=$account, sToken=$sToken, currentAccount.isValid=${account?.isValid()}",
                tag = "TokenManager",
                path = "token/createAuthTicketBySToken/failed",
                module = Module.API
            )
            // Fails through the lambda and returns before any service is created.
            onFailure(
                AccountSystemException(
                    code = -20008,
                    msg = "Account is not valid, check if user signed in"
                )
            )
            return
        }

        // A null service reports -20002 through onFailure and returns.
        val service = HttpUtils.create(
            klass = VerifierApi::class.java,
            host = PorteOSInfo.apiUrl
        ) ?: run {
            LogUtils.e(
                msg = "service is null in getActionTicketInfo",
                path = "token/getActionTicketInfo/failed",
                module = Module.API,
            )
            onFailure(
                AccountSystemException(
                    code = -20002,
                    msg = "sign in api service is null"
                )
            )
            return
        }

        // The cookie rule is the same as in bindThirdPartyBySToken: v2 tokens use mid, other
        // tokens use stuid.
        val cookie = when (sToken.isV2()) {
            true -> {
                mapOf(
                    "Cookie" to "stoken=${sToken.tokenStr};" +
                            "mid=${account.mid}"
                )
            }

            false -> {
                mapOf(
                    "Cookie" to "stoken=${sToken.tokenStr};" +
                            "stuid=${account.aid}"
                )
            }
        }
        // The requesting package's name and its authorize key are both signed and sent in the
        // body.
        val params = hashMapOf(
            "authorize_key" to authorizeKey,
            "package_name" to sourcePackageName
        )
        // On success the auth ticket is encrypted with AESUtils.encrypt before it reaches
        // onSuccess; email and account name may be null, and the nickname is taken from the first
        // link, or is null if there are no links.
        service
            .createAuthTicketBySToken(
                headers = RequestUtils.createHeaders(headers = cookie),
                sign = RequestUtils.createSign(params),
                data = RequestUtils.createBody(params)
            )
            .dispatchDefault()
            .handleResponse(
                onGetEntitySuccessResponse = {
                    val email = it.userInfoEntity?.email
                    val accountName = it.userInfoEntity?.accountName
                    val nickName = it.userInfoEntity?.links?.firstOrNull()?.nickname
                    val encryptedAuthTicket = AESUtils.encrypt(it.authTicket)
                    onSuccess(
                        encryptedAuthTicket,
                        email,
                        accountName,
                        nickName
                    )
                },
                onFailureResponse = onFailure,
                onTokenInvalidResponse = { onTokenInvalid() }
            )
    }

    /**
     * 获取各种Action_Ticket
     */
    @JvmStatic
    private fun getActionTicketBySToken(
        actionType: String,
        aid: Long?,
        sTokenStr: String?,
        mid: String?,
        callback: GetActionTicketBySTokenCallback? = null
    ) {
        // Private worker for getActionTicket; here the SToken is sent in the signed body, not in a
        // cookie.
        val service = HttpUtils.create(
            klass = TokenApiService::class.java,
            host = PorteOSInfo.apiUrl
        )

        // A null service fails with -20002 before any parameters are built.
        if (service == null) {
            LogUtils.e(
                msg = "service is null in getActionTicketBySToken",
                path = "porteOSNonUI/service/null",
                module = Module.API,
            )
            callback?.onFailure(AccountSystemException(-20002, "sign in api service is null"))
            return
        }
        // Values may be null, for example a uid from a non-numeric aid; they are passed to
        // createSign and createBody as they are.
        val params = hashMapOf(
            "uid" to aid,
            "stoken" to sTokenStr,
            "action_type" to actionType,
            "mid" to mid
        )
        // The sign and the body come from the same parameter map.
        val sign = RequestUtils.createSign(params)
        val body = RequestUtils.createBody(params)

        service.getActionTicketBySToken(
            headers = RequestUtils.createHeaders(),
            sign = sign,
            data = body
        ).dispatchDefault()
            .subscribeNext(
                onNext = {
                    if (!it.isSuccess()) {
                        // A non-success code fails with the server's retCode and message.
                        callback?.onFailure(AccountApiException(it.retCode, "getActionTicketBySToken", it.message))
                        return@subscribeNext
                    }

                    val actionTicket = it.data?.ticket
                    val userInfo = it.data?.userInfo ?: emptyMap()
                    if (actionTicket.isNullOrEmpty()) {
                        // A null or empty ticket fails with -20003, while missing user info just
                        // becomes an empty map.
                        callback?.onFailure(
                            AccountSystemException(
                                -20003,
                                "Data is null in getActionTicketBySToken"
                            )
                        )
                        // Returning here skips onSuccess, so the callback gets only one result.
                        return@subscribeNext
                    }
                    callback?.onSuccess(actionTicket, userInfo)
                },
                onError = {
                    callback?.onFailure(it.toAccountNetException())
                }
            )
    }

    /// tokens verification
    private fun sTokenOrGameTokenVerify(
        currentAccount: Account,
        callback: ITokenSignInCallback? = null
    ) {
        // The SToken takes priority: the game token is only tried when the account has no SToken.
        val sToken = currentAccount.sToken
        val gameToken = currentAccount.gameToken
        // The game-token path needs a numeric aid; an aid such as "abc" gives null and leads to
        // the final failure branch.
        val aid = currentAccount.aid?.toLongOrNull()

        // Branches are tried in order and only the first match runs.
        when {
            sToken != null -> {
                // The caller's ITokenSignInCallback is wrapped in a VerifySTokenCallback that
                // forwards both outcomes unchanged.
                verifySToken(
                    currentAccount = currentAccount,
                    callback = object : VerifySTokenCallback {
                        // Forwards the verified account, which verifySToken does not store in
                        // AccountManager.
                        override fun onSuccess(account: Account) {
                            callback?.onSuccess(account)
                        }

                        // Forwards invalid-token, real-name and network failures alike.
                        override fun onFailure(exception: AccountException) {
                            callback?.onFailure(exception)
                        }
                    }
                )
            }

            // Only reached without an SToken; both the game token and a numeric aid must be
            // present.
            gameToken != null && aid != null -> {
                // Requests just the SToken type; on success getByGameToken stores the new account
                // as current before the forwarded callback runs.
                getByGameToken(
                    currentAccount = currentAccount,
                    gameToken = gameToken,
                    aid = aid,
                    // 1: SToken
                    dstTokenTypes = listOf(TokenEntity.TYPE_STOKEN),
                    callback = object : ExchangeTokenCallback {
                        // The account passed here has already been made current.
                        override fun onSuccess(account: Account) {
                            callback?.onSuccess(account)
                        }

                        // Failures from the exchange are forwarded unchanged.
                        override fun onFailure(exception: AccountException) {
                            callback?.onFailure(exception)
                        }
                    }
                )
            }

            else -> {
                // Neither token is usable, so the account counts as not signed in and the call fails
                // right away without any request.
                callback?.onFailure(
                    AccountSystemException(-20008, "Account is not valid, check if user signed in")
                )
            }
        }
    }

    /**
     * Exchanges a game token for the requested token types. Unlike the SToken calls, the identity
     * is sent in the signed body as account_id and game_token, and realNameParam is put into the
     * headers on the retry after real-name checks.
     */
    internal fun getByGameToken(
        currentAccount: Account, gameToken: String,
        aid: Long, dstTokenTypes: List<Int>,
        realNameParam: String? = null, callback: ExchangeTokenCallback?,
    ) {
        // A fresh service is created for each call, including the retry.
        val serviceApi = HttpUtils.create(
            klass = TokenApiService::class.java,
            host = PorteOSInfo.apiUrl
        )

        // A null service fails with -20002.
        if (serviceApi == null) {
            LogUtils.e(
                msg = "service is null in getByGameToken",
                path = "porteOSNonUI/service/null",
                module = Module.API,
            )
            callback?.onFailure(AccountSystemException(-20002, "sign in api service is null"))
            return
        }

        // The body carries the numeric aid, the game token and the token types wanted.
        val params = hashMapOf(
            "account_id" to aid,
            "game_token" to gameToken,
            "dst_token_types" to dstTokenTypes
        )

        // The sign and the body are built from the same map.
        val sign = RequestUtils.createSign(params)
        val body = RequestUtils.createBody(params)

        serviceApi
            .getByGameToken(
                headers = RequestUtils.createHeaders(realNameParam = realNameParam),
                sign = sign,
                data = body
            )
            .dispatchDefault()
            .subscribeNext(
                onNext = { response ->
                    val result = response.body()
                    if (result?.needVNRealname() == true) {
                        // As in verifySToken, the real-name ticket comes from the x-rpc-real_name
                        // header.
                        val actionTicket = response.headers().get("x-rpc-real_name")
                        // A missing ticket fails with -20107 instead of starting real-name checks.
                        if (actionTicket.isNullOrEmpty()) {
                            callback?.onFailure(
                                AccountApiException(
                                    -20107,
                                    "vn realname required but action ticket is null or empty",
                                    null
                                )
                            )
                            // Returns from the lambda without calling the callback again.
                            return@subscribeNext
                        }
                        // Retry with the real name ticket once the user has passed verification
                        RealnameManager.startVietnamRealName(
                            actionTicket = actionTicket,
                            onSuccess = {
                                getByGameToken(currentAccount, gameToken, aid, dstTokenTypes, actionTicket, callback)
                            },
                            onFailure = {
                                callback?.onFailure(it)
                            }
                        )
                    } else if (result?.isSuccess() == true) {
                        // No existing SToken is carried over from the current account; the other
                        // fields are copied from it.
                        val account = result.data?.toAccount(
                            loginType = currentAccount.loginType,
                            sToken = null,
                            thirdPartyToken = currentAccount.thirdPartyToken,
                            sTokenCreatedTime = currentAccount.thirdPartySignInTime
                        )
                        // A missing data block or a failed conversion ends as -20003.
                        if (account == null) {
                            callback?.onFailure(
                                AccountSystemException(-20003, "Data is null in getByGameToken")
                            )
                            return@subscribeNext
                        }
                        // The new account is made current before the callback runs.
                        AccountManager.updateCurrentAccount(account)
                        callback?.onSuccess(account)
                    } else {
                        // Any other result, including a null body, fails; a null body gives code
                        // -10000 and a null message.
                        callback?.onFailure(
                            AccountApiException(
                                apiErrorCode = result?.retCode ?: -10000,
                                action = "getByGameToken",
                                apiMessage = result?.message
                            )
                        )
                    }
                },
                onError = {
                    callback?.onFailure(it.toAccountNetException())
                }
            )
    }

    /**
     * Checks only for an empty string; for example "" fails and reports -20003, while " " passes
     * because isEmpty does not trim.
     */
    private fun isValidUrl(destUrl: String, callback: IGetCrossTokenUrlCallback): Boolean {
        if (destUrl.isEmpty()) {
            LogUtils.e(
                msg = "Empty destination URL in $CROSS_LOGIN_FUNC.",
                path = "porteOSNonUI/$CROSS_LOGIN_FUNC/isValidDestUrlForCrossToken",
                module = Module.API,
            )
            callback.onFailure(
                AccountSystemException(
                    -20003,
                    "Empty destination URL in $CROSS_LOGIN_FUNC."
                )
            )
            // false tells getCrossTokenUrlBySToken to stop; the failure has already been reported.
            return false
        }
        return true
    }

    /**
     * A null or invalid account is reported with -20008 and returns null so the caller can stop.
     */
    private fun getValidAccountForCrossToken(callback: IGetCrossTokenUrlCallback): Account? {
        val currentAccount = AccountManager.getCurrentAccount()
        if (currentAccount == null || !currentAccount.isValid()) {
            LogUtils.e(
                msg = "Account is not valid, check if user signed in in $CROSS_LOGIN_FUNC",
                path = "porteOSNonUI/$CROSS_LOGIN_FUNC/getValidAccountForCrossToken",
                module = Module.API,
            )
            callback.onFailure(AccountSystemException(-20008, "Account is not valid, check if user signed in in $CROSS_LOGIN_FUNC"))
            return null
        }
        // The account is returned only after it has passed isValid.
        return currentAccount
    }

    /**
     * A missing SToken is sent as an empty string rather than failing; an account with no SToken
     * sends "stoken" as "".
     */
    private fun getCrossTokenParams(account: Account, destUrl: String): HashMap<String, Any?> {
        // Falls back to "" when there is no SToken.
        val stoken: String = account.sToken?.tokenStr ?: ""
        return hashMapOf<String, Any?>(
            "mid" to account.mid,
            "aid" to account.aid,
            "stoken" to stoken,
            "dest" to destUrl
        )
    }

    /**
     * Requests a cross-token URL for [destUrl] using the current account's SToken.
     * The resulting URL is passed to [callback], or an empty string if the server returned none.
     */
    fun getCrossTokenUrlBySToken(destUrl: String, callback: IGetCrossTokenUrlCallback) {
        // A false result short-circuits into return; the failure was already sent to the callback.
        isValidUrl(destUrl, callback) || return

        // A null account ends the call; getValidAccountForCrossToken has already sent the failure.
        val currentAccount = getValidAccountForCrossToken(callback) ?: return

        // A null service ends the call here without further reporting.
        val serviceApi = getPassportTokenService(callback, CROSS_LOGIN_FUNC) ?: return

        // The map carries mid, aid, the SToken string and the destination URL.
        val params = getCrossTokenParams(currentAccount, destUrl)

        // Only default headers are sent; the SToken travels in the signed body. The five-second
        // timeout is applied after dispatchDefault, so a slower reply makes the stream fail with a
        // timeout instead of waiting. Failures are passed through toAccountNetException before
        // they reach the callback.
        serviceApi
            .getCrossTokenUrlBySToken(
                RequestUtils.createHeaders(),
                RequestUtils.createSign(params),
                RequestUtils.createBody(params)
            )
            .dispatchDefault()
            .timeout(5L, TimeUnit.SECONDS)
            .handleResponse(
                onGetEntitySuccessResponse = { response ->
                    val url = response.url
                    // Success. Return result.
                    callback.onSuccess(url ?: "")
                },
                onFailureResponse = { exception ->
                    LogUtils.e(
                        msg = "Request failed in $CROSS_LOGIN_FUNC due to: " + exception.message.toString(),
                        path = "porteOSNonUI/$CROSS_LOGIN_FUNC/handleCrossTokenResponse",
                        module = Module.API,
                    )
                    callback.onFailure(exception.toAccountNetException())
                },
            )
    }
}
