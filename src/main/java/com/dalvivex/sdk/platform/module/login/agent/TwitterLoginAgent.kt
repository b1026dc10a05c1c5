/*
 * Starts the web OAuth sign-in through TwitterLoginManager and turns its single result into one of
 * two callbacks. LoginAgent's flag stays raised for as long as the page is away.
 */
package com.dalvivex.sdk.platform.module.login.agent

import android.content.Context
import com.dalvivex.sdk.platform.module.login.passport.TwitterLoginManager
import com.dalvivex.sdk.platform.module.login.passport.TwitterSignInV2Action

/**
 * Twitter sign-in for the login pages. This app has no native Twitter SDK, so the sign-in always goes through
 * the OAuth v2 web page, whose token comes back through the app's deep link.
 */
object TwitterLoginAgent {

    /**
     * Constant true: every caller that asks is sent down the web flow.
     */
    @JvmStatic
    fun isTwitterOAuthV2(): Boolean = true

    /** Opens the OAuth v2 page; onToken gets the Twitter token to log in with (third-party type 6). */
    @JvmStatic
    fun login(context: Context, onToken: (String) -> Unit, onFailure: (Exception) -> Unit) {
        // The browser tab sends the app to the background until the deep link brings it back.
        LoginAgent.thirdPartyFlowInProcess = true
        TwitterLoginManager.openTwitterSignInV2Web(context) { action ->
            LoginAgent.thirdPartyFlowInProcess = false
            when (action) {
                is TwitterSignInV2Action.Success -> onToken(action.token)
                is TwitterSignInV2Action.Failure -> onFailure(action.exception)
            }
        }
    }
}
