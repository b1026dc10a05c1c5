/*
 * Receives the phone-login result for a picked guest account and hands it to
 * LoginManager.afterLogin with the server's device-grant flag. The list page closes only after
 * afterLogin returns.
 */
package com.dalvivex.sdk.platform.module.login.passport

import com.dalvivex.sdk.platform.common.http.PhoneLoginEntityProgressSubscriber
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.entity.PhoneLoginEntity
import com.dalvivex.sdk.platform.module.login.LoginManager

/** Guest login of an account picked in the account list: finishes the login, then closes the list page. */
class SelectUIVerifySubscriber(private val closePage: () -> Unit) : PhoneLoginEntityProgressSubscriber() {

    override fun call0(phoneLoginEntity: PhoneLoginEntity) {
        val account = phoneLoginEntity.account.toAccount()
        // The guest login answers for a guest account.
        account.type = 3
        LoginManager.getInstance().afterLogin(
            false,
            phoneLoginEntity.isDeviceGrantRequired,
            false,
            true,
            account,
            null,
            null
        )
        closePage()
    }

    override fun getNoticeText(): String {
        // The same string the passport progress dialog uses by default.
        return OSTools.getString("login_request")
    }
}
