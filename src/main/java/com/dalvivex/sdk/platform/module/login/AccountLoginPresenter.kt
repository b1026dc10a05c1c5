/*
 * Validates input, signs the fields, sends the account or guest login through ApiContract.Model,
 * and passes the answer to LoginManager.afterLogin. Both logins share request. Before subscribing,
 * it disables the page's buttons, clears auto-login and marks a login in progress, and it
 * re-enables the buttons on either result. The last attempt's credentials are kept so that a
 * captcha answer arriving in onSuccess can resend the same login with the captcha fields added.
 */
package com.dalvivex.sdk.platform.module.login

import com.dalvivex.sdk.platform.common.http.ApiContract
import com.dalvivex.sdk.platform.common.utils.HttpCompleteUtils
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.entity.PhoneLoginEntity
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import org.json.JSONObject
import rx.Observable

/**
 * The MDK presenter of "Login.OverseaAccountLogin" (AccountLoginActivity): account and guest login
 * against the game server, then LoginManager.afterLogin.
 */
open class AccountLoginPresenter {
    val interfaceId: String = "Login.OverseaAccountLogin"

    /** The native page while it is open. */
    var page: AccountLoginActivity? = null
    private val model = ApiContract.Model()
    /**
     * Kept from the last validated attempt so onSuccess can resend it.
     */
    private var username: String? = null
    private var password: String? = null

    /**
     * A first attempt carries no captcha answer, so the empty id leaves the captcha fields out.
     */
    open fun check(username: String?, password: String?) = login(username, password, "", "", "", "")

    /** Account login; id, challenge, seccode and validate are the captcha answer when the server asked for one. */
    open fun login(username: String?, password: String?, id: String?, challenge: String?, seccode: String?, validate: String?) {
        // Empty input stops here with a toast, before anything is stored or sent.
        if (username.isNullOrEmpty()) {
            ReplaceableUIManager.showToast(OSTools.getString("username_empty"), "negative")
            return
        }
        if (password.isNullOrEmpty()) {
            ReplaceableUIManager.showToast(OSTools.getString("password_empty"), "negative")
            return
        }
        this.username = username
        this.password = password
        val fields = mutableMapOf(
            "account" to username,
            "password" to password,
            "client" to SDKInfo.getClientType(),
            "device" to (SdkConfig.getInstance().gameConfig.deviceId ?: "")
        )
        // Captcha fields are added only with an id, and a null challenge, seccode or validate goes
        // as an empty string. For example, check("a","b") sends four fields, and a captcha answer
        // with a request_id sends eight.
        if (!id.isNullOrEmpty()) {
            fields["id"] = id
            fields["challenge"] = challenge ?: ""
            fields["seccode"] = seccode ?: ""
            fields["validate"] = validate ?: ""
        }
        // Type 2 marks an account login, and the typed name becomes the device-only loginAccount.
        request(model.accountLogin(signed(fields)), 2, username)
    }

    /** Guest login with this device's id. */
    open fun guestLogin() {
        val fields = mutableMapOf("client" to SDKInfo.getClientType(), "device" to (SdkConfig.getInstance().gameConfig.deviceId ?: ""))
        // Type 3 marks a guest, which has no login name to keep.
        request(model.guestLogin(signed(fields)), 3, null)
    }

    /** Third-party login goes through the passport (PassportAccountLoginPresenter); the MDK server has none. */
    open fun thirdPartyLogin(type: Int, token: String, autoLogin: Boolean) {
        ReplaceableUIManager.showToast(OSTools.getString("login_not_supported"), "negative")
    }

    open fun saveGuestAccountEntity(account: AccountEntity) {
        LoginManager.getInstance().accountEntityDao.saveOrUpdate(account)
    }

    /** The captcha's answer: the login is sent again with it. */
    open fun onSuccess(result: String?) {
        // A null or empty captcha result is ignored.
        if (result.isNullOrEmpty()) return
        // Missing keys read as empty strings through optString. An empty request_id therefore
        // resends without captcha fields.
        val json = JSONObject(result)
        login(username, password, json.optString("request_id"), json.optString("geetest_challenge"),
            json.optString("geetest_seccode"), json.optString("geetest_validate"))
    }

    fun setClickable(clickable: Boolean) {
        page?.setClickable(clickable)
    }

    /**
     * The fields and the game version go to HttpCompleteUtils.completeSign, and its result is what
     * gets sent.
     */
    private fun signed(fields: MutableMap<String, String>): Map<String, String> =
        HttpCompleteUtils.completeSign(fields, mutableMapOf("g_version" to SDKInfo.getCallerInfo().gameVersion))

    private fun request(call: Observable<PhoneLoginEntity>, type: Int, loginAccount: String?) {
        // Buttons stay disabled until the request ends either way, so a second login cannot start
        // meanwhile.
        setClickable(false)
        // This login was started by the player, so the auto-login flag is cleared.
        SdkConfig.getInstance().accountAutoLogin = false
        LoginManager.getInstance().logining = true
        call.subscribe({ entity ->
            setClickable(true)
            // The server's type is replaced by the type of this login, and the device-only
            // loginAccount is set here.
            val account = entity.account.toAccount()
            account.type = type
            account.loginAccount = loginAccount
            LoginTrackerHelper.addCountryCommonParam(account.country)
            // A reactivation ticket in the answer makes the first flag true, and interfaceId names
            // this page to afterLogin.
            LoginManager.getInstance().afterLogin(
                !account.reactivateTicket.isNullOrEmpty(), entity.isDeviceGrantRequired, false, true,
                account, interfaceId, null
            )
        }, { e ->
            setClickable(true)
            // A failure without a message shows the localized network error instead.
            ReplaceableUIManager.showToast(e.message ?: OSTools.getString("network_json_error"), "negative")
        })
    }
}
