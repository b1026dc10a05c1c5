/*
 * Sends risk checks of an action ticket to one of two mechanisms: an in-SDK captcha through
 * GeeTestManager, or a web page shown by an IPorteOSRiskWebViewContainer. Each mechanism has two
 * entry points. One takes the activity or container explicitly; the other looks it up (the
 * activity from PorteOSActivityManager, the container from PorteOSInfo) and fails with a fixed
 * AccountSystemException code when it is missing. Results come back either as lambdas or through
 * an IRiskVerifyCallback.
 */
package com.landaren.platform.account.oversea.sdk.manager

import android.app.Activity
import android.content.Context
import com.landaren.platform.account.oversea.sdk.IPorteOSRiskWebViewContainer
import com.landaren.platform.account.oversea.sdk.PorteOSInfo
import com.landaren.platform.account.oversea.sdk.RiskVerifyActionType
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.domain.model.AccountSystemException
import com.landaren.platform.account.oversea.sdk.internal.utils.PorteOSActivityManager
import com.landaren.platform.account.oversea.sdk.manager.callback.IRiskVerifyCallback

/**
 * Risk verification of an action ticket: in the SDK by a captcha (verify type 1), or on the
 * risk-verify web page in the host's web view container (verify type 2). Either way the server
 * learns the result, so the request retried afterwards passes.
 */
object RiskManager {

    /** Captcha check of [gt] (the action ticket) over the resumed activity; -20009 without one. */
    fun startGeeTestVerify(
        gt: String,
        actionType: RiskVerifyActionType,
        onSuccess: () -> Unit,
        onFailure: (AccountException) -> Unit
    ) {
        // Read at call time, so the check is tied to whichever activity is current when it starts.
        val activity = PorteOSActivityManager.currentActivity
        if (activity == null) {
            onFailure(AccountSystemException(-20009, "activity is null in RiskManager.startGeeTestVerify"))
            return
        }
        GeeTestManager.verifyActionTicket(activity, gt, actionType, onSuccess, onFailure)
    }

    fun startGeeTestVerify(
        activity: Activity,
        actionTicket: String,
        actionType: RiskVerifyActionType,
        callback: IRiskVerifyCallback
    ) {
        // The lambdas forward only success and failure, so onClose of the IRiskVerifyCallback is
        // not reached through this path.
        GeeTestManager.verifyActionTicket(
            activity, actionTicket, actionType, { callback.onSuccess() }, { callback.onFailure(it) }
        )
    }

    /** Opens the risk-verify page of [actionTicket] in [riskWebViewContainer]; the page reports to the server. */
    fun startWebVerify(
        context: Context,
        actionTicket: String,
        actionType: RiskVerifyActionType,
        riskWebViewContainer: IPorteOSRiskWebViewContainer,
        callback: IRiskVerifyCallback
    ) {
        riskWebViewContainer.showRiskVerifyWeb(context, actionTicket, actionType, callback)
    }

    /** The same in the container given at init; -20003 without one. */
    fun startWebVerify(context: Context, actionTicket: String, actionType: RiskVerifyActionType, callback: IRiskVerifyCallback) {
        // Read on every call rather than cached here.
        val container = PorteOSInfo.riskWebviewContainer
        if (container == null) {
            callback.onFailure(AccountSystemException(-20003, "no risk web view container was given at init"))
        } else {
            startWebVerify(context, actionTicket, actionType, container, callback)
        }
    }
}
