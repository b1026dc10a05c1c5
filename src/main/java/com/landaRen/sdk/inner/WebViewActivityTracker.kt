/*
 * Logs one trace event, stage 1 of event 1040, just before an activity page opens. It carries the
 * gate's decisions and the environment, together with the player's role, account type and uid.
 */
package com.landaRen.sdk.inner

import com.landaren.combo.tracer.ComboTraceEvent
import com.landaren.combo.tracer.ComboTracker
import com.torvinor.module.platform.data.SDKData

/** Trace of the in-app-open decision made before an activity page opens. */
object WebViewActivityTracker {
    class ActivityPageEvent(stage: Int) : ComboTraceEvent(1040, "webActivityPage", 0, stage)

    const val STAGE_BEFORE_OPEN = 1

    fun traceActivityPageBeforeOpen(activityId: String, access: Boolean, openOne: Boolean) {
        // Account type and uid become empty strings when there is no user data, as before a login.
        ComboTracker.log(
            ActivityPageEvent(STAGE_BEFORE_OPEN),
            SDKData.getInstance().gameData.roleId,
            SDKData.getInstance().userData?.accountType?.toString() ?: "",
            SDKData.getInstance().userData?.uid ?: "",
            hashMapOf("activity_id" to activityId, "access" to access, "open_one" to openOne, "env" to LinkInnerOpenManager.env)
        )
    }
}
