/*
 * Builds the address of the page that starts Twitter OAuth v2 sign-in. It passes the message id,
 * client id, language and a deep-link scheme based on the app package, so the result can return to
 * the app.
 */
package com.landaren.platform.account.oversea.sdk.webview

import com.landaren.platform.account.oversea.sdk.PorteOSInfo

class TwitterSignInV2Url(private val messageId: String) : WebUrl() {

    companion object {
        /**
         * Dots are removed before the name is placed in the scheme. For example, "com.example.app"
         * becomes "comexampleapp".
         */
        private val packageNameWithoutDot get() = PorteOSInfo.packageName.replace(".", "")

        /**
         * 用于手机端回调识别的自定义 URI
         */
        val uriPattern get() = "torvinor${packageNameWithoutDot}://twitter"
    }

    override fun url(): String {
        // 打开 SDK 第三方登录路由
        return "${host()}/${uePath()}single-page/third-party-oauth.html?${getParams()}"
    }

    /**
     * The scope value is written already percent-encoded, with %20 between the two scopes.
     */
    private fun getParams(): String {
        return mapOf(
            "route" to "twitter",
            "client_id" to PorteOSInfo.twitterClientId,
            "response_type" to "code",
            "lang" to lang(),
            "callback_method" to "deeplink",
            "message_id" to messageId,
            "scope" to "users.read%20tweet.read",
            "scheme" to uriPattern
        ).asUrlParams(false)
    }
}

/** The OAuth v2 sign-in page URL for this message id. */
fun loadTwitterSignInV2Web(messageId: String): String = TwitterSignInV2Url(messageId).url()
