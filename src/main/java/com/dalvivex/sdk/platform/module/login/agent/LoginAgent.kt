/*
 * One process-wide flag: a sign-in agent sets it before leaving the app and clears it when the
 * result comes back.
 */
package com.dalvivex.sdk.platform.module.login.agent

/** Whether a third-party sign-in (which sends the app to the background) is running. */
object LoginAgent {
    @JvmField
    var thirdPartyFlowInProcess = false

    @JvmStatic
    fun isThirdPartyFlowInProcess(): Boolean = thirdPartyFlowInProcess
}
