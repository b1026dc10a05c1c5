/*
 * Names the third parties a page can request a token for.
 */
package com.landaren.platform.account.oversea.sdk.webview.js.bridge

/** The third party whose token a web page asks the host app for (the page names it in lower case). */
enum class PorteOSWebviewThirdPartyType {
    GOOGLE,
    FACEBOOK,
    TWITTER
}
