/*
 * Runs the Twitter sign-in in a browser custom tab and returns the resulting token through a
 * deep-link callback. Each attempt gets a fresh message id that is embedded in the sign-in URL. A
 * listener for the "twitter" scheme is registered before the tab opens, so the redirect cannot
 * arrive unheard. That listener accepts the redirect only if it carries the same id, and it
 * removes itself after the first delivery.
 */
package com.dalvivex.sdk.platform.module.login.passport

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import com.torvinor.module.passport.platform.os.utils.PassportLogUtil
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.webview.loadTwitterSignInV2Web
import com.dalvivex.sdk.platform.SchemeActivity

object TwitterLoginManager {

    fun openTwitterSignInV2Web(context: Context, callback: (TwitterSignInV2Action) -> Unit) {
        // The id is the current time in milliseconds, a dash and a random number from 0 to 100
        // inclusive, e.g. "12345-7"; it tells this attempt's redirect apart from any other.
        val messageId = System.currentTimeMillis().toString() + "-" + (0..100).random()
        val url = loadTwitterSignInV2Web(messageId)
        PassportLogUtil.i(
            "TwitterLoginManager openTwitterSignInV2Web: $url",
            module = "passport/login/thirdAgent/Twitter"
        )
        // The callback fires exactly once per delivered redirect, with success or failure. The
        // listener is then removed, so a second redirect for the same attempt is ignored.
        SchemeActivity().registerDeepLinkListener("twitter") { uri ->
            val token = handleTwitterScheme(uri, messageId)
            if (token != null) {
                callback.invoke(TwitterSignInV2Action.success(token))
            } else {
                val error = "TwitterLoginManager onNewIntent: token is null"
                LogUtils.e(error)
                callback.invoke(TwitterSignInV2Action.failure(Exception(error)))
            }
            SchemeActivity().removeDeepLinkListeners("twitter")
        }

        // Intent to open the URL in browser
        val customTabsIntent = CustomTabsIntent.Builder().build()
        // Open the URL in a new task that is kept out of the history
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK)
        // Tags the request with this app's package name, which the browser uses to attribute the
        // tab to the calling app.
        customTabsIntent.intent.putExtra("com.android.browser.application_id", context.packageName)
        customTabsIntent.launchUrl(context, Uri.parse(url))
    }



    /**
     * Returns the token only when the URI has both message_id and token and the id matches this
     * attempt. For example, an id of "12345-7" on the redirect against an expected "12345-8"
     * yields null. Every null result is logged, and the caller reports it as a failure.
     */
    private fun handleTwitterScheme(uri: Uri?, messageId: String): String? {
        val callbackMessageId = uri?.getQueryParameter("message_id")
        val token = uri?.getQueryParameter("token")
        if (uri != null && callbackMessageId != null && token != null) {
            if (callbackMessageId != messageId) {
                LogUtils.e(
                    "TwitterLoginManager handleTwitterScheme: message_id is not matched",
                    path = "passport/login/thirdAgent/Twitter"
                )
                return null
            }
            return token
        } else {
            LogUtils.e(
                "TwitterLoginManager handleTwitterScheme: uri is null or message_id/token is null",
                path = "passport/login/thirdAgent/Twitter"
            )
            return null
        }
    }
}
