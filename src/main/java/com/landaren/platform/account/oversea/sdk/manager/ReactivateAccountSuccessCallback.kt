/*
 * Handles a received HTTP answer of the older SignInManager reactivation by letting handleResponse
 * pick one outcome. An entity is stored through LoginManager. A risk, captcha or Vietnam real-name
 * step runs through RiskManager or RealnameManager, and when it passes,
 * SignInManager.reactivateAccount is called again with the same activity, callback type, action
 * type and callback plus the new param, so the retry ends up in a new instance of this class.
 * Every failure goes through fail.
 */
package com.landaren.platform.account.oversea.sdk.manager

import android.app.Activity
import com.landaren.platform.account.oversea.sdk.RiskVerifyActionType
import com.landaren.platform.account.oversea.sdk.data.remote.entity.ReactivateAccountEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.common.CommonResponse
import com.landaren.platform.account.oversea.sdk.domain.model.AccountApiException
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.domain.model.AccountSystemException
import com.landaren.platform.account.oversea.sdk.internal.report.ReportUtils
import com.landaren.platform.account.oversea.sdk.manager.callback.IReactivateCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IRiskVerifyCallback
import io.reactivex.Observable
import retrofit2.Response

/**
 * Answer of the older reactivation (SignInManager). A reactivated account is stored and its ticket
 * dropped; a risk verification or real-name step runs with [activity], then reactivation is asked
 * again. A page the user leaves ends in its close code (-20451 / -20452 / -20453), a protective ban
 * in -20110, an account ban in -20112.
 */
internal class ReactivateAccountSuccessCallback(
    private val callback: IReactivateCallback?,
    private val memoryFields: AccountExtensionManager.MemoryFields?,
    private val riskVerifyActionType: RiskVerifyActionType,
    private val activity: Activity,
    private val signInCallbackType: Int
) : (Response<CommonResponse<ReactivateAccountEntity>>) -> Unit {

    /**
     * Cached once, since every report in this class takes the raw type.
     */
    private val rawType = riskVerifyActionType.rawType

    /**
     * Observable.just wraps the single response so the shared handleResponse extension can
     * dispatch it; that extension chooses which handler runs.
     */
    override fun invoke(response: Response<CommonResponse<ReactivateAccountEntity>>) {
        Observable.just(response).handleResponse(
            onGetEntitySuccessResponse = { onEntity(it) },
            onFailureResponse = { fail(it) },
            onNeedRiskVerifyResponse = { actionTicket, verifyParam, _ ->
                ReportUtils.reportReactivateRiskVerifyStart(rawType)
                RiskManager.startWebVerify(activity, actionTicket, riskVerifyActionType, retryAfterVerify(verifyParam))
            },
            onNeedRiskVerifyAigisResponse = { actionTicket, verifyParam, _ ->
                ReportUtils.reportReactivateRiskVerifyStart(rawType)
                RiskManager.startGeeTestVerify(activity, actionTicket, riskVerifyActionType, retryAfterVerify(verifyParam))
            },
            onNeedProtectiveBanResponse = { fail(AccountApiException(-20110, "reactivateAccount protective ban", it)) },
            onNeedAccountBanResponse = { fail(AccountApiException(-20112, "reactivateAccount account ban", it)) },
            onNeedVietnamRealNameResponse = { realNameTicket, _ ->
                ReportUtils.reportReactivateVNRealnameStart(rawType)
                RealnameManager.startVietnamRealName(realNameTicket, {
                    ReportUtils.reportReactivateVNRealnameEndSuccess(rawType)
                    // The retry carries the real-name ticket as realNameParam and no verifyParam.
                    SignInManager.reactivateAccount(
                        activity, signInCallbackType, riskVerifyActionType, callback, realNameParam = realNameTicket
                    )
                }, {
                    // A failed or closed page has already sent its own real-name report, and fail
                    // then adds the reactivation end-failure report.
                    ReportUtils.reportReactivateVNRealnameEndFailure(rawType)
                    fail(it)
                })
            }
        )
    }

    private fun onEntity(entity: ReactivateAccountEntity) {
        // No third-party token or sign-in time is passed on this path.
        LoginManager.handleReactiveAccountEntity(entity, loginTypeOf(riskVerifyActionType), null, null, {
            // This class clears the stored reactivation ticket only on success, so after a failure
            // memoryFields still holds it.
            memoryFields?.reactivateActionTicket = null
            callback?.onSuccess(it)
        }, { callback?.onFailure(it) })
    }

    /**
     * A new IRiskVerifyCallback is built for each answer and keeps that answer's verifyParam for
     * the retry; a closed page becomes an AccountSystemException carrying the close code.
     */
    private fun retryAfterVerify(verifyParam: String) = object : IRiskVerifyCallback {
        override fun onSuccess() {
            // Reported before the retry, so the passed check counts even if the retry fails.
            ReportUtils.reportReactivateRiskVerifyEndSuccess(rawType)
            SignInManager.reactivateAccount(activity, signInCallbackType, riskVerifyActionType, callback, verifyParam = verifyParam)
        }

        override fun onFailure(exception: AccountException) {
            ReportUtils.reportReactivateRiskVerifyEndFailure(rawType)
            fail(exception)
        }

        override fun onClose(code: Int) {
            ReportUtils.reportReactivateRiskVerifyEndFailure(rawType)
            fail(AccountSystemException(code, "risk verify page closed"))
        }
    }

    /**
     * There is no else branch, so a new RiskVerifyActionType value will not compile until it gets
     * a LoginType here.
     */
    private fun loginTypeOf(actionType: RiskVerifyActionType): LoginType = when (actionType) {
        RiskVerifyActionType.TYPE_GOOGLE -> LoginType.THIRDPARTY.GOOGLE
        RiskVerifyActionType.TYPE_FACEBOOK -> LoginType.THIRDPARTY.FACEBOOK
        RiskVerifyActionType.TYPE_TWITTER -> LoginType.THIRDPARTY.TWITTER
        RiskVerifyActionType.TYPE_AUTH_TICKET -> LoginType.AUTHTICKET.HOYOLAB
        RiskVerifyActionType.TYPE_PWD_ACCOUNT -> LoginType.PASSWORD.EMAIL
    }

    /**
     * All failures in this class pass through here, so the end-failure report with the exception's
     * code always comes before the callback.
     */
    private fun fail(exception: AccountException) {
        ReportUtils.reportReactivateEndFailure(rawType, exception.code)
        callback?.onFailure(exception)
    }
}
