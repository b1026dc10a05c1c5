/*
 * Runs captcha challenges in two flows. startGeeTestStandard shows the captcha described by an
 * x-rpc-aigis header, which parseAigis reads, and hands the caller an aigis JSON string to resend
 * with its request. verifyActionTicket, also reached through startGeeTestVerify, shows the captcha
 * for an action ticket and then posts the signed result to VerifierApi. The first flow takes its
 * activity from PorteOSActivityManager, the second from its caller. Captcha failures and cancels
 * reach the caller as raw codes in the first flow, and as AccountExceptions from geeCode2Exception
 * in the second.
 */
package com.landaren.platform.account.oversea.sdk.manager

import android.app.Activity
import com.google.gson.Gson
import com.landaren.platform.account.oversea.sdk.PorteOSInfo
import com.landaren.platform.account.oversea.sdk.RiskVerifyActionType
import com.landaren.platform.account.oversea.sdk.data.remote.api.VerifierApi
import com.landaren.platform.account.oversea.sdk.data.remote.entity.verify.AigisEntity
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.domain.model.AccountSystemException
import com.landaren.platform.account.oversea.sdk.internal.constant.geeCode2Exception
import com.landaren.platform.account.oversea.sdk.internal.shared.extensions.dispatchDefault
import com.landaren.platform.account.oversea.sdk.internal.utils.PorteOSActivityManager
import com.landaren.platform.account.oversea.sdk.internal.utils.network.RequestUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.network.HttpUtils
import com.landaren.platform.account.oversea.sdk.manager.callback.IRiskVerifyCallback
import standin.captcha.StandInCaptcha

/**
 * Runs the captcha (the vendor's device SDK) for a sign-in answer that asks for one, and the
 * captcha check of a risk-verify action ticket, whose result goes to the server.
 */
object GeeTestManager {

    /**
     * Used when the header carries no version or an empty one.
     */
    private const val DEFAULT_GEETEST_VERSION = "v3"

    /**
     * onSuccess carries the aigis JSON. onFailed carries either the vendor's code or the code of a
     * check made before showing.
     */
    interface AigisCallback {
        fun onSuccess(aigis: String?)
        fun onFailed(code: Int, msg: String)
        fun onCancel(code: Int)
    }

    /** The captcha data of the x-rpc-aigis response header, or null when absent or unreadable. */
    fun parseAigis(header: String?): AigisEntity? =
        if (header.isNullOrEmpty()) null else runCatching { Gson().fromJson(header, AigisEntity::class.java) }.getOrNull()

    /**
     * Example: a null or "" version gives "v3", while "v4" is kept.
     */
    fun getGeeTestVersion(aigisEntity: AigisEntity?): String =
        aigisEntity?.version?.takeIf { it.isNotEmpty() } ?: DEFAULT_GEETEST_VERSION

    /**
     * Shows the captcha of [aigisEntity] over the resumed activity. A passed captcha gives the
     * aigis value for the retried request: the session, the challenge and the vendor's result.
     */
    fun startGeeTestStandard(aigisEntity: AigisEntity?, callback: AigisCallback) {
        // The checks run before anything is shown, first the activity and then the challenge, and
        // each reports through onFailed with its own code.
        val activity = PorteOSActivityManager.currentActivity
        val challenge = aigisEntity?.challenge
        if (activity == null) {
            callback.onFailed(-20009, "activity is null in GeeTestManager.startGeeTestStandard")
            return
        }
        if (challenge.isNullOrEmpty()) {
            callback.onFailed(-20003, "captcha data is missing")
            return
        }
        // A null sessionId is left out of the JSON, because a default Gson skips null map values;
        // e.g. {"challenge":"c","validate":"v"}.
        StandInCaptcha.show(activity, challenge, object : StandInCaptcha.Listener {
            override fun onPassed(validate: String) {
                callback.onSuccess(
                    Gson().toJson(
                        mapOf("session_id" to aigisEntity?.sessionId, "challenge" to challenge, "validate" to validate)
                    )
                )
            }

            // The vendor's failure and cancel codes are passed through unchanged.
            override fun onFailed(code: Int, msg: String) = callback.onFailed(code, msg)

            override fun onCanceled(code: Int) = callback.onCancel(code)
        })
    }

    /** Captcha check of an action ticket, whatever action it is for. */
    fun startGeeTestVerify(actionTicket: String, activity: Activity, callback: IRiskVerifyCallback) {
        // Lets callers outside this package run the ticket flow. The action type is unknown here,
        // and the listener's two methods are adapted to the lambdas.
        verifyActionTicket(activity, actionTicket, null, { callback.onSuccess() }, { callback.onFailure(it) })
    }

    /**
     * Shows the captcha of [actionTicket] and, once passed, sends its result to the server, which
     * marks the ticket verified; [onSuccess] then lets the caller retry its request.
     */
    internal fun verifyActionTicket(
        activity: Activity,
        actionTicket: String,
        actionType: RiskVerifyActionType?,
        onSuccess: () -> Unit,
        onFailure: (AccountException) -> Unit
    ) {
        // Here the action ticket itself is what the captcha is shown for.
        StandInCaptcha.show(activity, actionTicket, object : StandInCaptcha.Listener {
            override fun onPassed(validate: String) {
                // The service is created after each passed captcha, on the apiUrl current at that
                // moment.
                val verifierApi = HttpUtils.create(VerifierApi::class.java, PorteOSInfo.apiUrl)
                if (verifierApi == null) {
                    // A bad apiUrl ends the flow through onFailure, even though the captcha was
                    // passed.
                    onFailure(AccountSystemException(-20002, "verifier api service is null"))
                    return
                }
                // One map feeds both the signature and the body. A null action_type is therefore
                // dropped from both, and the signature covers exactly the JSON sent.
                val params = hashMapOf<String, Any?>(
                    "action_ticket" to actionTicket,
                    "action_type" to actionType?.rawType,
                    "validate" to validate
                )
                // Success needs only a success response; the entity is ignored and onSuccess gets
                // no arguments.
                verifierApi.verifyRiskByCaptcha(
                    headers = RequestUtils.createHeaders(),
                    sign = RequestUtils.createSign(params),
                    body = RequestUtils.createBody(params)
                ).dispatchDefault().handleResponse(
                    onGetEntitySuccessResponse = { onSuccess() },
                    onFailureResponse = onFailure
                )
            }

            // Failure and cancel both become AccountExceptions through geeCode2Exception; a cancel
            // carries an empty message.
            override fun onFailed(code: Int, msg: String) = onFailure(geeCode2Exception(code, msg))

            override fun onCanceled(code: Int) = onFailure(geeCode2Exception(code, ""))
        })
    }
}
