/*
 * Builds tracking events for the sign-in, third-party login, reactivation, risk-verify, captcha,
 * sign-up and sign-out flows and hands them to ReportHandler. init must run first. It records the
 * app info and the host's param provider, opens the event store, starts PersistenceWorker and
 * schedules an upload of events left from earlier runs. Each public method fixes an event id and
 * name, a stage and a result code. report then adds the lifecycle id and the host's extras.
 */
package com.landaren.platform.account.oversea.sdk.internal.report

import android.content.Context
import com.landaren.platform.account.oversea.sdk.PorteOSInfo
import com.landaren.platform.account.oversea.sdk.internal.report.data.ReportEventRepository
import com.landaren.platform.account.oversea.sdk.internal.report.data.entity.InfoEntity
import com.landaren.platform.account.oversea.sdk.internal.report.data.entity.PorteOSReportLocalEntity
import com.landaren.platform.account.oversea.sdk.internal.report.data.entity.ReportCBody
import com.landaren.platform.account.oversea.sdk.manager.callback.IExtendedTrackingParamProvider
import com.landaren.platform.utilities.LifecycleIdHelper

/**
 * The tracking events of the account flows. Each event is stored encrypted and uploaded by
 * ReportWorker. Events before init are dropped.
 */
object ReportUtils {
    /**
     * Each event id is always sent with the same event name, and the pair travels together into
     * PorteOSReportLocalEntity.
     */
    private const val EVENT_SIGN_IN = 1001
    private const val EVENT_OTHER_LOGIN = 1002
    private const val EVENT_REACTIVATE = 1003
    private const val EVENT_RISK_VERIFY = 1004
    private const val EVENT_SIGN_OUT = 1005
    private const val EVENT_CAPTCHA_VERIFY = 1006
    private const val EVENT_SIGN_UP = 1007

    // stages
    private const val STAGE_API = 1
    /**
     * STAGE_API is sent with START when a request begins, and STAGE_END with SUCCESS or FAILURE
     * when it ends.
     */
    private const val STAGE_END = 2
    private const val STAGE_CAPTCHA = 3
    private const val STAGE_RISK_VERIFY = 4
    private const val STAGE_VN_REALNAME = 5
    private const val STAGE_BIND_EMAIL = 6
    private const val STAGE_SEND_EMAIL = 7
    private const val STAGE_START = 8
    private const val STAGE_FINISH = 9

    // results
    private const val START = 1
    /**
     * These match ReportCBody.result: 1 start, 2 success, 3 failure, 4 close. Only the risk-verify
     * page reports CLOSE.
     */
    private const val SUCCESS = 2
    private const val FAILURE = 3
    private const val CLOSE = 4

    /**
     * Volatile, so report on any thread sees the write from init without taking the lock.
     */
    @Volatile
    private var initialized = false

    /**
     * Synchronized, so concurrent init calls open the store and start the workers only once.
     */
    @Synchronized
    fun init(context: Context, provider: IExtendedTrackingParamProvider?) {
        // Runs before the guard, so each later init call still replaces the app info and the
        // provider.
        ReportHandler.setup(InfoEntity(PorteOSInfo.appId, PorteOSInfo.packageName), provider)
        if (initialized) return
        // The store is opened before the workers start. initialized flips only after they are up,
        // so report calls made during init are dropped.
        ReportEventRepository.init(context)
        PersistenceWorker.init()
        initialized = true
        // Sends what earlier runs left behind.
        ReportWorker.start()
    }

    /**
     * Common path for every event. Optional fields the caller leaves out stay null in the body.
     */
    private fun report(
        eventId: Int,
        eventName: String,
        stage: Int,
        result: Int,
        type: Int? = null,
        errorType: Int? = null,
        vendor: String? = null,
        version: String? = null
    ) {
        // Events before init are dropped, not queued.
        if (!initialized) return
        // A host provider that throws must not break tracking, so its failure just leaves extra
        // null.
        val extra = try {
            ReportHandler.extendedParamProvider?.getExtendedTrackingParams()
        } catch (e: Exception) {
            null
        }
        // Each event carries the current login lifecycle id, read afresh on every call.
        val body = ReportCBody(
            stage = stage,
            result = result,
            type = type,
            errorType = errorType,
            vendor = vendor,
            version = version,
            lifecycleId = LifecycleIdHelper.getLoginLifecycleId(),
            extra = extra
        )
        // ReportHandler takes over from here; report itself writes nothing to the store.
        ReportHandler.reportEvent(PorteOSReportLocalEntity(eventId, eventName, body))
    }

    /**
     * Only sign-in events fill vendor and version, and only the sign-in captcha calls set them.
     */
    private fun signIn(stage: Int, result: Int, errorType: Int? = null, vendor: String? = null, version: String? = null) =
        report(EVENT_SIGN_IN, "sign_in", stage, result, errorType = errorType, vendor = vendor, version = version)

    /**
     * type is required here, unlike in signIn, so every third-party event names its login type.
     */
    private fun otherLogin(stage: Int, result: Int, type: Int, errorType: Int? = null) =
        report(EVENT_OTHER_LOGIN, "other_login", stage, result, type = type, errorType = errorType)

    /**
     * Reactivation puts the risk-verify action type into the same type field.
     */
    private fun reactivate(stage: Int, result: Int, type: Int, errorType: Int? = null) =
        report(EVENT_REACTIVATE, "reactivate", stage, result, type = type, errorType = errorType)

    // region sign in
    fun reportSignInApiCall() = signIn(STAGE_API, START)
    /**
     * errorType is set only on failure ends. Start and success events leave it null.
     */
    fun reportSignInEndSuccess() = signIn(STAGE_END, SUCCESS)
    fun reportSignInEndFailure(errorType: Int) = signIn(STAGE_END, FAILURE, errorType = errorType)
    /**
     * gt goes into vendor and model into version. For example, reportSignInCaptchaStart(g, m)
     * gives stage 3, result 1, vendor g and version m.
     */
    fun reportSignInCaptchaStart(gt: String, model: String) = signIn(STAGE_CAPTCHA, START, vendor = gt, version = model)
    fun reportSignInCaptchaEndSuccess(gt: String, model: String) = signIn(STAGE_CAPTCHA, SUCCESS, vendor = gt, version = model)
    fun reportSignInCaptchaEndFailure(gt: String, model: String) = signIn(STAGE_CAPTCHA, FAILURE, vendor = gt, version = model)
    /**
     * The risk-verify and VN real-name steps report start, success and failure with no extra
     * fields.
     */
    fun reportSignInRiskVerifyStart() = signIn(STAGE_RISK_VERIFY, START)
    fun reportSignInRiskVerifyEndSuccess() = signIn(STAGE_RISK_VERIFY, SUCCESS)
    fun reportSignInRiskVerifyEndFailure() = signIn(STAGE_RISK_VERIFY, FAILURE)
    fun reportSignInVNRealnameStart() = signIn(STAGE_VN_REALNAME, START)
    fun reportSignInVNRealnameEndSuccess() = signIn(STAGE_VN_REALNAME, SUCCESS)
    fun reportSignInVNRealnameEndFailure() = signIn(STAGE_VN_REALNAME, FAILURE)
    // endregion

    // region captcha of the sign-up flow
    fun reportCaptchaVerifyStartSuccess(gt: String) =
        report(EVENT_CAPTCHA_VERIFY, "captcha_verify", STAGE_CAPTCHA, START, vendor = gt)

    /**
     * The sign-up captcha uses its own event 1006, not the sign-in event, and sends no version.
     */
    fun reportCaptchaVerifyEndSuccess(gt: String) =
        report(EVENT_CAPTCHA_VERIFY, "captcha_verify", STAGE_CAPTCHA, SUCCESS, vendor = gt)

    fun reportCaptchaVerifyEndFailure(gt: String) =
        report(EVENT_CAPTCHA_VERIFY, "captcha_verify", STAGE_CAPTCHA, FAILURE, vendor = gt)

    /**
     * The only sign-up step tracked here is a failed send-email, so event 1007 has no start or
     * success call.
     */
    fun reportCallSendEmailFailure() = report(EVENT_SIGN_UP, "sign_up", STAGE_SEND_EMAIL, FAILURE)
    // endregion

    // region third-party login (type = OtherLoginInEvent code)
    fun reportOtherLoginApiCall(type: Int) = otherLogin(STAGE_API, START, type)
    /**
     * Every third-party call passes the OtherLoginInEvent code as type, so 0 marks a login that is
     * not third-party.
     */
    fun reportOtherLoginEndSuccess(type: Int) = otherLogin(STAGE_END, SUCCESS, type)
    fun reportOtherLoginEndFailure(type: Int, errorType: Int) = otherLogin(STAGE_END, FAILURE, type, errorType)
    /**
     * Opening bind-email is recorded as a start only, with no matching end event.
     */
    fun reportOtherLoginBindEmailOpen(type: Int) = otherLogin(STAGE_BIND_EMAIL, START, type)
    fun reportOtherLoginRiskVerifyStart(type: Int) = otherLogin(STAGE_RISK_VERIFY, START, type)
    fun reportOtherLoginRiskVerifyEndSuccess(type: Int) = otherLogin(STAGE_RISK_VERIFY, SUCCESS, type)
    fun reportOtherLoginRiskVerifyEndFailure(type: Int) = otherLogin(STAGE_RISK_VERIFY, FAILURE, type)
    fun reportOtherLoginVNRealnameStart(type: Int) = otherLogin(STAGE_VN_REALNAME, START, type)
    fun reportOtherLoginVNRealnameEndSuccess(type: Int) = otherLogin(STAGE_VN_REALNAME, SUCCESS, type)
    fun reportOtherLoginVNRealnameEndFailure(type: Int) = otherLogin(STAGE_VN_REALNAME, FAILURE, type)
    // endregion

    // region reactivation (riskVerifyActionType = RiskVerifyActionType.rawType)
    fun reportReactivateStart(riskVerifyActionType: Int) = reactivate(STAGE_API, START, riskVerifyActionType)
    /**
     * The stages mirror the other flows: API and END bracket the request, RISK_VERIFY and
     * VN_REALNAME the sub-steps.
     */
    fun reportReactivateEndSuccess(riskVerifyActionType: Int) = reactivate(STAGE_END, SUCCESS, riskVerifyActionType)
    fun reportReactivateEndFailure(riskVerifyActionType: Int, errorType: Int) =
        reactivate(STAGE_END, FAILURE, riskVerifyActionType, errorType)

    fun reportReactivateRiskVerifyStart(riskVerifyActionType: Int) = reactivate(STAGE_RISK_VERIFY, START, riskVerifyActionType)
    fun reportReactivateRiskVerifyEndSuccess(riskVerifyActionType: Int) = reactivate(STAGE_RISK_VERIFY, SUCCESS, riskVerifyActionType)
    fun reportReactivateRiskVerifyEndFailure(riskVerifyActionType: Int) = reactivate(STAGE_RISK_VERIFY, FAILURE, riskVerifyActionType)
    fun reportReactivateVNRealnameStart(riskVerifyActionType: Int) = reactivate(STAGE_VN_REALNAME, START, riskVerifyActionType)
    fun reportReactivateVNRealnameEndSuccess(riskVerifyActionType: Int) = reactivate(STAGE_VN_REALNAME, SUCCESS, riskVerifyActionType)
    fun reportReactivateVNRealnameEndFailure(riskVerifyActionType: Int) = reactivate(STAGE_VN_REALNAME, FAILURE, riskVerifyActionType)
    // endregion

    // region risk verification page (rawType = RiskVerifyActionType.rawType)
    fun reportRiskVerifySuccess(rawType: Int) = report(EVENT_RISK_VERIFY, "risk_verify", STAGE_END, SUCCESS, type = rawType)
    /**
     * The risk-verify page reports only STAGE_END and tells success, failure and close apart by
     * result.
     */
    fun reportRiskVerifyFailure(rawType: Int) = report(EVENT_RISK_VERIFY, "risk_verify", STAGE_END, FAILURE, type = rawType)
    fun reportRiskVerifyClose(rawType: Int) = report(EVENT_RISK_VERIFY, "risk_verify", STAGE_END, CLOSE, type = rawType)
    // endregion

    // region sign out
    fun reportSignOutStartSuccess() = report(EVENT_SIGN_OUT, "sign_out", STAGE_START, SUCCESS)
    /**
     * Sign-out uses STAGE_START and STAGE_FINISH instead of API and END, each with success or
     * failure only.
     */
    fun reportSignOutStartFailure() = report(EVENT_SIGN_OUT, "sign_out", STAGE_START, FAILURE)
    fun reportSignOutFinishSuccess() = report(EVENT_SIGN_OUT, "sign_out", STAGE_FINISH, SUCCESS)
    fun reportSignOutFinishFailure() = report(EVENT_SIGN_OUT, "sign_out", STAGE_FINISH, FAILURE)
    // endregion
}
