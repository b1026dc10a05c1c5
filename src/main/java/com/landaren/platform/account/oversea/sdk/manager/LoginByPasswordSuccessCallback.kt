/*
 * Routes each answer of the older password sign-in to exactly one outcome through the shared
 * response dispatcher. Retry branches run an interactive step with the stored activity. On success
 * they call SignInManager.loginByPassword again with the same activity, credentials and callback
 * plus one extra ticket: aigisTicket after a captcha, riskVerifyActionTicket after risk
 * verification, realNameActionTicket after the real-name page. Terminal errors go through fail,
 * which reports the sign-in end failure before informing the callback, while cancels go straight
 * to callback.onCancel. Every callback call is null-safe, so a null callback leaves only the
 * reports.
 */
package com.landaren.platform.account.oversea.sdk.manager

import android.app.Activity
import com.landaren.platform.account.oversea.sdk.RiskVerifyActionType
import com.landaren.platform.account.oversea.sdk.data.remote.entity.AppLoginByPasswordEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.common.CommonResponse
import com.landaren.platform.account.oversea.sdk.domain.model.AccountApiException
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.domain.model.AccountSystemException
import com.landaren.platform.account.oversea.sdk.internal.constant.geeCode2Exception
import com.landaren.platform.account.oversea.sdk.internal.report.ReportUtils
import com.landaren.platform.account.oversea.sdk.manager.callback.IRiskVerifyCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.ISignInCallback
import io.reactivex.Observable
import retrofit2.Response

/**
 * Answer of the older password sign-in (SignInManager). Routes it like appLoginByPassword, but runs
 * the captcha, the risk verification and the real-name page itself with [activity], then signs in
 * again; the other outcomes reach [callback] as error codes: -20104 reactivate (ticket kept in
 * AccountExtensionManager), -20110 protective ban, -20112 account ban.
 */
internal class LoginByPasswordSuccessCallback(
    private val activity: Activity,
    private val callback: ISignInCallback?,
    private val accountName: String,
    private val password: String
) : (Response<CommonResponse<AppLoginByPasswordEntity>>) -> Unit {

    override fun invoke(response: Response<CommonResponse<AppLoginByPasswordEntity>>) {
        // Observable.just wraps the single response so the shared handleResponse dispatcher can be
        // applied. Each named branch below handles one kind of answer, and branches ignore the
        // arguments written as underscores.
        Observable.just(response).handleResponse(
            onGetEntitySuccessResponse = { onEntity(it) },
            onFailureResponse = { fail(it) },
            onNeedCaptchaResponse = { aigisEntity, geeTestVersion, _ ->
                ReportUtils.reportSignInCaptchaStart("geetest", geeTestVersion)
                GeeTestManager.startGeeTestStandard(aigisEntity, object : GeeTestManager.AigisCallback {
                    override fun onSuccess(aigis: String?) {
                        ReportUtils.reportSignInCaptchaEndSuccess("geetest", geeTestVersion)
                        // The solved captcha's aigis string is nullable and is sent back unchanged
                        // as aigisTicket.
                        SignInManager.loginByPassword(activity, accountName, password, callback, aigisTicket = aigis)
                    }

                    override fun onFailed(code: Int, msg: String) {
                        ReportUtils.reportSignInCaptchaEndFailure("geetest", geeTestVersion)
                        // GeeTest's numeric code and message become an account exception through
                        // geeCode2Exception before the usual failure report.
                        fail(geeCode2Exception(code, msg))
                    }

                    override fun onCancel(code: Int) {
                        ReportUtils.reportSignInCaptchaEndFailure("geetest", geeTestVersion)
                        // A cancelled captcha ends with onCancel and the captcha end failure
                        // report, but with no sign-in end failure report.
                        callback?.onCancel(code)
                    }
                })
            },
            onNeedRiskVerifyResponse = { actionTicket, verifyParam, _ ->
                ReportUtils.reportSignInRiskVerifyStart()
                RiskManager.startWebVerify(activity, actionTicket, RiskVerifyActionType.TYPE_PWD_ACCOUNT, retryAfterVerify(verifyParam))
            },
            onNeedRiskVerifyAigisResponse = { actionTicket, verifyParam, _ ->
                ReportUtils.reportSignInRiskVerifyStart()
                RiskManager.startGeeTestVerify(
                    activity, actionTicket, RiskVerifyActionType.TYPE_PWD_ACCOUNT, retryAfterVerify(verifyParam)
                )
            },
            onNeedProtectiveBanResponse = {
                fail(AccountApiException(-20110, "signIn protective ban", it))
            },
            onNeedAccountBanResponse = { fail(AccountApiException(-20112, "signIn account ban", it)) },
            onNeedVietnamRealNameResponse = { realNameTicket, _ ->
                ReportUtils.reportSignInVNRealnameStart()
                RealnameManager.startVietnamRealName(realNameTicket, {
                    ReportUtils.reportSignInVNRealnameEndSuccess()
                    // The same realNameTicket that opened the page is sent back as
                    // realNameActionTicket.
                    SignInManager.loginByPassword(activity, accountName, password, callback, realNameActionTicket = realNameTicket)
                }, {
                    ReportUtils.reportSignInVNRealnameEndFailure()
                    fail(it)
                })
            },
            onNeedSetPasswordResponse = {
                fail(AccountApiException(CommonResponse.RETCODE_NEED_SET_PASSWORD, "signIn need set password", it))
            },
            onWrongAccountPasswordResponse = {
                fail(AccountApiException(CommonResponse.RETCODE_WRONG_ACCOUNT_PASSWORD, "signIn wrong account or password", it))
            }
        )
    }

    private fun onEntity(entity: AppLoginByPasswordEntity) {
        // For a successful entity, LoginManager decides the final outcome, always using
        // LoginType.PASSWORD.EMAIL and the typed account name. Failures here call
        // callback.onFailure directly rather than fail, so this class adds no sign-in end report
        // for them. Reactivation, for example, stores the ticket first and then reports -20104 as
        // a system exception.
        LoginManager.handleAppLoginByPasswordEntity(
            LoginType.PASSWORD.EMAIL, accountName, entity,
            onNeedReactive = {
                AccountExtensionManager.saveReactivateActionTicket(it)
                callback?.onFailure(AccountSystemException(-20104, "account needs reactivation"))
            },
            // The bind-email page is offered over a sign-in that has succeeded.
            onNeedBindEmail = { account, ticket ->
                callback?.onBindEmail(account, ticket)
                callback?.onSuccess(account)
            },
            onFailure = { callback?.onFailure(it) },
            onSuccess = { callback?.onSuccess(it) }
        )
    }

    /**
     * Shared by the web and GeeTest risk branches, both with TYPE_PWD_ACCOUNT. The retry sends
     * verifyParam as riskVerifyActionTicket, not the action ticket given to RiskManager.
     */
    private fun retryAfterVerify(verifyParam: String) = object : IRiskVerifyCallback {
        override fun onSuccess() {
            ReportUtils.reportSignInRiskVerifyEndSuccess()
            SignInManager.loginByPassword(activity, accountName, password, callback, riskVerifyActionTicket = verifyParam)
        }

        override fun onFailure(exception: AccountException) {
            ReportUtils.reportSignInRiskVerifyEndFailure()
            fail(exception)
        }

        override fun onClose(code: Int) {
            ReportUtils.reportSignInRiskVerifyEndFailure()
            // Closing the verification counts as a risk end failure but reaches the caller as a
            // cancel carrying the close code.
            callback?.onCancel(code)
        }
    }

    /**
     * Single exit for terminal errors: the end failure is reported with the exception's code
     * before the callback runs, e.g. -20112 for an account ban.
     */
    private fun fail(exception: AccountException) {
        ReportUtils.reportSignInEndFailure(exception.code)
        callback?.onFailure(exception)
    }
}
