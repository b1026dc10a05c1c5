/*
 * The host shows the verification page for the given ticket and action type, then reports the
 * outcome through the callback.
 */
package com.landaren.platform.account.oversea.sdk

import android.content.Context
import com.landaren.platform.account.oversea.sdk.manager.callback.IRiskVerifyCallback

/**
 * The host's container for the risk verification web page.
 */
interface IPorteOSRiskWebViewContainer {
    fun showRiskVerifyWeb(
        context: Context,
        actionTicket: String,
        actionType: RiskVerifyActionType,
        callback: IRiskVerifyCallback
    )
}
