/*
 * Models the events a user-center web page can raise toward its host. They are a close with a
 * code, a request for a third-party token that carries success and failure callbacks, and account
 * or token state changes that carry no data.
 */
package com.landaren.platform.account.oversea.sdk.manager.callback

import com.landaren.platform.account.oversea.sdk.webview.js.bridge.PorteOSWebviewThirdPartyType

sealed class UserCenterWebViewAction {

    data class Close(val code: Int) : UserCenterWebViewAction()

    data class NeedGetThirdToken(
        val thirdTokenType: PorteOSWebviewThirdPartyType,
        val onGetThirdTokenSuccess: (token: String?) -> Unit,
        val onGetThirdTokenFailure: (backMsg: String?) -> Unit
    ) : UserCenterWebViewAction()

    object PasswordChanged : UserCenterWebViewAction()

    object AccountDeleted : UserCenterWebViewAction()

    object AccountSwitched : UserCenterWebViewAction()

    object TokenInvalid : UserCenterWebViewAction()

    object ExchangeTokenFailure : UserCenterWebViewAction()
}
