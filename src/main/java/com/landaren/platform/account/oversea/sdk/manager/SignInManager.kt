/*
 * Runs password sign-in, account reactivation and sign-out against the sign-in API. Each network
 * path builds a SignInApiService through HttpUtils.create and fails with -20002 if that returns
 * null. Otherwise it builds headers, sign and body from one params map, then subscribes dedicated
 * success and failure callback objects through dispatchDefault and subscribeNext. Reactivation
 * reads its ticket from AccountExtensionManager memory fields. Sign-out reads and clears the
 * current account in AccountManager, and in remote mode clears locally only after the server call
 * succeeds.
 */
package com.landaren.platform.account.oversea.sdk.manager

import android.app.Activity
import com.landaren.platform.account.oversea.sdk.PorteOSInfo
import com.landaren.platform.account.oversea.sdk.RiskVerifyActionType
import com.landaren.platform.account.oversea.sdk.SignOutStrategy
import com.landaren.platform.account.oversea.sdk.data.remote.api.SignInApiService
import com.landaren.platform.account.oversea.sdk.debug.SignInDebugHelper
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.domain.model.AccountSystemException
import com.landaren.platform.account.oversea.sdk.domain.model.Token
import com.landaren.platform.account.oversea.sdk.internal.report.ReportUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.crypto.RSAUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.extensions.dispatchDefault
import com.landaren.platform.account.oversea.sdk.internal.shared.extensions.subscribeNext
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import com.landaren.platform.account.oversea.sdk.internal.shared.network.HttpUtils
import com.landaren.platform.account.oversea.sdk.internal.utils.network.RequestUtils
import com.landaren.platform.account.oversea.sdk.manager.callback.IReactivateCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.ISignInCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.SignOutCallback

/**
 * Sign in manager
 */
@Deprecated("This object is deprecated and will be removed in the future.")
object SignInManager {
    fun signIn(
        activity: Activity,
        username: String,
        password: String,
        callback: ISignInCallback?
    ) {
        // Delegates with no aigis, risk verify or real-name tickets, so those header inputs stay
        // null.
        loginByPassword(activity, username, password, callback)
    }

    /**
     * 账号密码登录。不应该被公开给外部SDK使用
     */
    internal fun loginByPassword(
        context: Activity,
        accountName: String,
        password: String,
        callback: ISignInCallback?,
        aigisTicket: String? = null,
        riskVerifyActionTicket: String? = null,
        realNameActionTicket: String? = null,
    ) {
        // A new service is created on every call rather than cached.
        val signInApiService: SignInApiService? = HttpUtils.create(
            SignInApiService::class.java,
            PorteOSInfo.apiUrl
        )
        if (signInApiService == null) {
            LogUtils.e(
                "service is null in loginByPassword",
                path = "porteOSNonUI/service/null",
                module = Module.API
            )
            // The API-call report at the end is skipped on this path.
            callback?.onFailure(
                AccountSystemException(
                    -20002, "sign in api service is null"
                )
            )

            return
        }

        val extraHeaders = hashMapOf<String, String>()
        // The header is added only when a provider is installed and returns true. A null provider
        // leaves extraHeaders empty.
        if (SignInDebugHelper.closeCaptchaFlagProvider?.getCloseCaptchaFlag() == true) {
            extraHeaders["x-rpc-auto_test"] = "true"
        }
        val headers = RequestUtils.createHeaders(
            aigisTicket,
            riskVerifyActionTicket,
            realNameActionTicket,
            extraHeaders
        )
        // Both the account name and the password are encrypted before they go into params. The
        // success callback still receives the plain values.
        val encryptedPassword = RSAUtils.encryptByPublicKey(password)
        val params = hashMapOf(
            "account" to RSAUtils.encryptByPublicKey(accountName),
            "password" to encryptedPassword
        )
        // Signature and body are both produced from the same params map.
        signInApiService.signInByPassword(
            headers,
            RequestUtils.createSign(params),
            RequestUtils.createBody(params)
        )
            .dispatchDefault()
            .subscribeNext(
                LoginByPasswordSuccessCallback(
                    context,
                    callback,
                    accountName,
                    password
                ),
                LoginByPasswordFailureCallback(callback)
            )

        // Reported once the request has been subscribed, not when it completes. It fires whatever
        // the response turns out to be.
        ReportUtils.reportSignInApiCall()
    }

    /**
     * 重新激活账号
     */
    fun reactivateAccount(
        activity: Activity,
        signInCallbackType: Int,
        riskVerifyActionType: RiskVerifyActionType,
        reactivateCallback: IReactivateCallback?,
        verifyParam: String? = null,
        realNameParam: String? = null
    ) {
        // Each early exit below reports an end failure with -10000, while the caller gets a
        // different code: -20401 or -20002.
        ReportUtils.reportReactivateStart(riskVerifyActionType.rawType)
        val memoryFields = AccountExtensionManager.getMemoryFields()
        // If memoryFields is null, the ticket is null too, so the empty check below also covers a
        // missing memory store.
        val reactivateActionTicket = memoryFields?.reactivateActionTicket
        // Null and empty tickets are treated alike. No request is made without a ticket.
        if (reactivateActionTicket.isNullOrEmpty()) {
            ReportUtils.reportReactivateEndFailure(
                riskVerifyActionType.rawType,
                -10000
            )
            reactivateCallback?.onFailure(
                AccountSystemException(
                    -20401, "no reactivate ticket"
                )
            )
            return
        }

        val signInApiService: SignInApiService? = HttpUtils.create(
            SignInApiService::class.java,
            PorteOSInfo.apiUrl
        )
        if (signInApiService == null) {
            LogUtils.e(
                "service is null in reactivateAccount",
                path = "porteOSNonUI/service/null",
                module = Module.API
            )
            ReportUtils.reportReactivateEndFailure(
                riskVerifyActionType.rawType,
                -10000
            )
            reactivateCallback?.onFailure(
                AccountSystemException(
                    -20002, "sign in api service is null"
                )
            )

            return
        }
        // Only the verify and real-name parameters are supplied. The other header inputs keep
        // their defaults.
        val headers = RequestUtils.createHeaders(verifyParam = verifyParam, realNameParam = realNameParam)
        val params = hashMapOf(
            "action_ticket" to reactivateActionTicket
        )
        // memoryFields is non-null here, because a non-empty ticket was read from it. The success
        // callback also receives the activity and signInCallbackType, which this method never uses
        // itself.
        signInApiService.reactivateAccount(
            headers,
            RequestUtils.createSign(params),
            RequestUtils.createBody(params)
        )
            .dispatchDefault()
            .subscribeNext(
                ReactivateAccountSuccessCallback(reactivateCallback, memoryFields, riskVerifyActionType, activity, signInCallbackType),
                ReactivateAccountFailureCallback(reactivateCallback, riskVerifyActionType)
            )
    }

    /**
     * SignOut strategy
     *
     * @see SignOutStrategy
     */
    @JvmStatic
    fun signOut(
        strategy: SignOutStrategy = SignOutStrategy.LOCAL_AND_REMOTE,
        callback: SignOutCallback? = null
    ) {
        // MEMORY_ONLY sends no report; its callback hears success once the memory is cleared.
        when (strategy) {
            // Clears only the in-memory account. No validity check is made and no request is sent.
            SignOutStrategy.MEMORY_ONLY -> {
                AccountManager.clearCurrentAccountInMemory()
                callback?.onSuccess()
            }
            // Skips the remote call and any account checks. It goes straight to clearing the
            // account and verifying the result.
            SignOutStrategy.MEMORY_AND_LOCAL -> {
                ReportUtils.reportSignOutStartSuccess()
                doLocalSignOut(callback)
            }
            SignOutStrategy.LOCAL_AND_REMOTE -> {
                val currentAccount = AccountManager.getCurrentAccount()
                // Example: an account whose sToken fails isValid(), or whose mid is "", fails with
                // -20003, and nothing is cleared.
                val currentSToken = currentAccount?.sToken

                // Remote sign out needs a valid sToken and a mid; otherwise the sign out fails.
                if (currentAccount == null ||
                    currentSToken == null ||
                    !currentSToken.isValid() ||
                    currentAccount.mid.isEmpty()
                ) {
                    // The exception message includes the account's string form.
                    callback?.onFailure(
                        AccountSystemException(
                            -20003,
                            "Current account is null or broken: $currentAccount"
                        )
                    )
                    ReportUtils.reportSignOutStartFailure()
                    return
                }

                // The start-success report comes only after the checks pass. The finish report
                // comes later from doLocalSignOut or from the failure branch below.
                ReportUtils.reportSignOutStartSuccess()
                // The local account is cleared only if the server accepts the sign-out. A remote
                // failure leaves the account in place.
                doRemoteSignOut(currentSToken, currentAccount.mid, object: InternalSignOutCallback {
                    override fun onSuccess() {
                        doLocalSignOut(callback)
                    }

                    // Covers both a missing service and a failed request, since doRemoteSignOut
                    // routes both here.
                    override fun onFailure(exception: AccountException) {
                        callback?.onFailure(exception)
                        ReportUtils.reportSignOutFinishFailure()
                    }
                })
            }
        }
    }

    /**
     * Shared by MEMORY_AND_LOCAL and the remote-success path. It sends the finish report for both.
     */
    private fun doLocalSignOut(callback: SignOutCallback?) {
        // Unlike MEMORY_ONLY, this uses clearCurrentAccount, not the memory-only clear.
        AccountManager.clearCurrentAccount()

        // double check
        val isSignedIn = AccountManager.isSignedIn()
        // Success is reported only if AccountManager no longer reports a signed-in account after
        // clearing.
        if (!isSignedIn) {
            callback?.onSuccess()
            ReportUtils.reportSignOutFinishSuccess()
            return
        }
        // Reached when the account still counts as signed in after clearing. The caller gets
        // -20051.
        callback?.onFailure(
            AccountSystemException(
                -20051,
                "Current account is not null after clean"
            )
        )
        ReportUtils.reportSignOutFinishFailure()
    }

    /**
     * Sends the server sign-out for the given sToken and mid. The outcome goes to callback, and
     * this method sends no report.
     */
    private fun doRemoteSignOut(
        currentSToken: Token.SToken,
        mid: String,
        callback: InternalSignOutCallback?
    ) {
        val signInApiService: SignInApiService? = HttpUtils.create(
            SignInApiService::class.java,
            PorteOSInfo.apiUrl
        )
        if (signInApiService == null) {
            LogUtils.e(
                "service is null in SignOut",
                path = "porteOSNonUI/service/null",
                module = Module.API
            )
            // With the service missing, the caller's failure branch runs synchronously, before any
            // request.
            callback?.onFailure(
                AccountSystemException(
                    -20002, "sign in api service is null"
                )
            )

            return
        }

        // The token is sent as the sToken's entity form, not as a plain string, next to the mid.
        val params = hashMapOf(
            "token" to currentSToken.asTokenEntity(),
            "mid" to mid
        )
        // Sign-out headers carry no tickets.
        val headers = RequestUtils.createHeaders()
        signInApiService.signOut(
            headers,
            RequestUtils.createSign(params),
            RequestUtils.createBody(params)
        )
            .dispatchDefault()
            .subscribeNext(
                RemoteSignOutSuccessCallback(callback),
                RemoteSignOutFailureCallback(callback)
            )
    }

    /**
     * Kept separate from the public SignOutCallback so that the remote step's success can chain
     * into the local sign-out instead of notifying the caller directly.
     */
    internal interface InternalSignOutCallback {
        fun onSuccess()
        fun onFailure(exception: AccountException)
    }
}
