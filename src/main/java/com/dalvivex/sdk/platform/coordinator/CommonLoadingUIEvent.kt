/*
 * Runs the auto-login behind the loading page. It takes the first saved account from the local
 * account table and posts its uid and token to "tokenVerify". On success it hands the server's
 * account, merged with the device-only data, to LoginManager.afterLogin. Every failure goes
 * through fallback, which clears the auto-login flag, closes the calling page and opens the
 * account login page: no saved account, a failed request, an empty answer or a different uid.
 * startVerify sets accountAutoLogin before the request, and fallback is the only place here that
 * resets it.
 */
package com.dalvivex.sdk.platform.coordinator

import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.entity.PhoneLoginEntity
import com.dalvivex.sdk.platform.module.login.LoginManager
import com.dalvivex.sdk.platform.module.login.LoginTrackerHelper
import com.landaRen.support.utils.LogUtils
import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.common.ComboResponseCallback
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.plugin.ui.ReplaceableUIManager

/** Behind "Common.Loading": logs a saved account in with its token (tokenVerify), or falls back to the login page. */
class CommonLoadingUIEvent {
    companion object {
        const val INTERFACE_ID = "Common.Loading"

        /** Auto-login of the most recent saved account. */
        fun startVerify() {
            // Only the first saved account is tried. With none there is nothing to verify, so the
            // login page is shown at once.
            val saved = LoginManager.getInstance().accountEntityDao.firstAccountEntity
            if (saved == null) {
                fallback(INTERFACE_ID)
                return
            }
            SdkConfig.getInstance().accountAutoLogin = true
            verify(saved, INTERFACE_ID)
        }

        /** Verifies a saved account's token and finishes the login with it; [interfaceId] is the page to close. */
        fun verify(saved: AccountEntity, interfaceId: String) {
            LoginTrackerHelper.addCountryCommonParam(saved.country)
            ComboNetClient.defaultInstance().requestWithUrlId("tokenVerify")
                .withRequestConfig {
                    // A null uid or token is posted as an empty string, and the header carries the
                    // caller's language.
                    it.post(mapOf("uid" to (saved.uid ?: ""), "token" to (saved.token ?: "")))
                        .header("X-Rpc-Language", SDKInfo.getCallerInfo().getLanguage())
                }
                .enqueue(object : ComboResponseCallback<PhoneLoginEntity> {
                    override fun onFailure(code: Int, e: Throwable) {
                        LogUtils.d("token verify failed, code:$code msg:${e.message}")
                        // A null or empty failure message shows no toast, but the fallback still
                        // runs.
                        e.message?.takeIf { it.isNotEmpty() }?.let { ReplaceableUIManager.showToast(it, "negative") }
                        fallback(interfaceId)
                    }

                    override fun onSuccess(entity: PhoneLoginEntity?) {
                        val account = entity?.account?.toAccount()
                        // An answer for a uid other than the saved one counts as a failure, so
                        // this path only ever logs in the saved account.
                        if (account == null || account.uid != saved.uid) {
                            fallback(interfaceId)
                            return
                        }
                        // The server knows the account; how it was logged in on this device is local.
                        account.type = saved.type
                        // The server's token is kept when it has one, and the saved token fills in
                        // only for an empty one.
                        if (account.token.isNullOrEmpty()) account.token = saved.token
                        account.loginAccount = saved.loginAccount
                        account.thirdPartyToken = saved.thirdPartyToken
                        // The first flag is true when the server sent a reactivation ticket, and
                        // interfaceId is passed on as the page to close.
                        LoginManager.getInstance().afterLogin(
                            !account.reactivateTicket.isNullOrEmpty(), entity.isDeviceGrantRequired, false, true,
                            account, interfaceId, null
                        )
                    }
                })
        }

        /**
         * Shared end of every failed path: auto-login is cleared, the caller's page is closed, and
         * the account login page opens in its place.
         */
        private fun fallback(interfaceId: String) {
            SdkConfig.getInstance().accountAutoLogin = false
            ReplaceableUIManager.getInterfaceEvent(interfaceId).closeUI()
            ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin").showUI()
        }
    }
}
