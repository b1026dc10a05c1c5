/*
 * Wires the SDK's login flow into the replaceable UI registry. Each register method claims an
 * interface id, either with a NativeUIEvent naming a page class or with a NoticeUIEvent dialog,
 * and attaches action handlers that call the login, select, reactivation and bind code. A
 * game-provided BridgeProxyUIEvent already under the id is kept, and the handlers go onto it.
 * Every notice step closes through finishLogin, which hands the account to the game.
 */
package com.dalvivex.sdk.platform

import android.app.AlertDialog
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.coordinator.CommonLoadingUIEvent
import com.dalvivex.sdk.platform.module.bind.BindManager
import com.dalvivex.sdk.platform.module.login.AccountLoginPresenter
import com.dalvivex.sdk.platform.module.login.LoginManager
import com.dalvivex.sdk.platform.module.login.passport.PassportAccountLoginPresenter
import com.dalvivex.sdk.platform.module.other.DeviceSafeManager
import com.dalvivex.sdk.platform.module.realname.RealNameManager
import com.dalvivex.sdk.platform.pluginui.devicegrant.DeviceGrantEmailComboUIEvent
import com.dalvivex.sdk.platform.pluginui.devicegrant.DeviceGrantPhoneComboUIEvent
import com.dalvivex.sdk.platform.pluginui.reactivation.PassportReactivateAccountPluginPresenter
import com.dalvivex.sdk.platform.pluginui.reactivation.ReactivateAccountPluginPresenter
import com.dalvivex.sdk.platform.pluginui.selectaccount.SelectAccountComboUIEvent
import com.dalvivex.sdk.platform.router.MDKOSRouter
import com.landaren.combo.interf.INormalCallback
import com.landaren.combo.plugin.ui.BridgeProxyUIEvent
import com.landaren.combo.plugin.ui.IInterfaceEvent
import com.landaren.combo.plugin.ui.NativeUIEvent
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.torvinor.openapi.ComboApplication
import org.json.JSONObject

/**
 * Binds each replaceable interface id to what serves it (the SDK's page, or the game's plugin UI when it
 * took the id over) and to the handlers of its actions (ReplaceableUIManager.dispatchAction).
 */
class UIEventCoordinator private constructor() {
    /**
     * The cached presenter, replaced whenever the passport switch no longer matches its kind.
     */
    private var accountLoginPresenter: AccountLoginPresenter? = null

    /** The presenter of the account login interface (the passport one while passport is on). */
    fun accountLoginPresenter(): AccountLoginPresenter {
        val passport = PassportOSHelper.isOpenPassport()
        val current = accountLoginPresenter
        // Reuse only when the kind matches: with a plain presenter cached and passport now on, a
        // new PassportAccountLoginPresenter replaces it, and the reverse happens when passport
        // goes off.
        if (current != null && (current is PassportAccountLoginPresenter) == passport) return current
        return (if (passport) PassportAccountLoginPresenter() else AccountLoginPresenter()).also { accountLoginPresenter = it }
    }

    fun registerGeneralUIFlow() {
        bind(CommonLoadingUIEvent.INTERFACE_ID, PAGE + "AutoLoginNoticeActivity")
    }

    fun registerBindUIFlow() {
        registerBindEmailUIFlow()
    }

    fun registerLoginUIFlow() {
        // Missing params give null username and password, type 0 and an empty token. Close cancels
        // the whole login rather than only closing the page.
        bind("Login.OverseaAccountLogin", PAGE + "AccountLoginActivity",
            "Login" to { p, _ -> accountLoginPresenter().check(p?.optString("username"), p?.optString("password")) },
            "Guest" to { _, _ -> accountLoginPresenter().guestLogin() },
            "Third" to { p, _ -> accountLoginPresenter().thirdPartyLogin(p?.optInt("type") ?: 0, p?.optString("token") ?: "", false) },
            "Close" to { _, _ -> cancelLogin("Login.OverseaAccountLogin") })
    }

    fun registerSelectUIFlow() {
        // Other switches interfaces: the account list closes before the account login opens, both
        // through the registry, so a game plugin UI gets the same calls.
        bind(SelectAccountComboUIEvent.INTERFACE_ID, PAGE + "SelectUiActivity",
            "Select" to { p, _ -> SelectAccountComboUIEvent.select(p?.optString("uid")) },
            "Other" to { _, _ ->
                ReplaceableUIManager.getInterfaceEvent(SelectAccountComboUIEvent.INTERFACE_ID).closeUI()
                ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin").showUI()
            },
            "Close" to { _, _ -> cancelLogin(SelectAccountComboUIEvent.INTERFACE_ID) })
    }

    /** Backing out of a login interface: it closes and the game's login ends in onCancel. */
    private fun cancelLogin(interfaceId: String) {
        ReplaceableUIManager.getInterfaceEvent(interfaceId).closeUI()
        LoginManager.getInstance().loginCancel()
    }

    fun registerBindAccountUIFlow() {
        registerBindEmailUIFlow()
    }

    fun registerDeviceGrantUIFlow() {
        DeviceGrantEmailComboUIEvent.register()
        DeviceGrantPhoneComboUIEvent.register()
    }

    fun registerReactivationUIFlow() {
        // Reactivate picks its presenter at each tap, so a passport switch between taps is
        // honoured.
        bind(MDKOSRouter.REACTIVATION, PAGE + "ReactivateAccountActivity",
            "Reactivate" to { _, _ ->
                (if (PassportOSHelper.isOpenPassport()) PassportReactivateAccountPluginPresenter() else ReactivateAccountPluginPresenter()).reactivate()
            },
            "Back" to { _, _ -> MDKOSRouter.backFromReactivateAccount() })
    }

    fun registerBindEmailUIFlow() {
        // registerBindUIFlow and registerBindAccountUIFlow both end here, so either one sets up
        // the bind email notice.
        bindNotice(BindManager.INTERFACE_ID, "bind_email_notice")
    }

    fun registerDeviceRemindUIFlow() {
        bindNotice(DeviceSafeManager.INTERFACE_ID, "device_remind_notice")
    }

    fun registerRealNameUIFlow() {
        bindNotice(RealNameManager.INTERFACE_ID, "realname_notice")
    }

    /** The last step after login (bind email, device remind, real name) is done: the game gets its login. */
    fun finishLogin(interfaceId: String) {
        // The interface closes even when no account is current; in that case the game is not told
        // and no activity is finished.
        ReplaceableUIManager.getInterfaceEvent(interfaceId).closeUI()
        val account = SdkConfig.getInstance().currentAccountEntity ?: return
        // Only SdkConfig's current account is reported, so the account must already have been made
        // current when the last step closes.
        LoginManager.getInstance().loginResult(account.uid, account.token, account.type == 3, account.country)
        val from = DeviceSafeManager.getInstance().fromUIEventName
        // When the device remind was opened from another interface, that interface closes instead
        // of the current SDK activity.
        if (interfaceId == DeviceSafeManager.INTERFACE_ID && from != null) {
            ReplaceableUIManager.getInterfaceEvent(from).closeUI()
        } else {
            ComboApplication.finishCurrentSDKActivity()
        }
    }

    /** Registers the SDK page [model] for [interfaceId] unless the game's plugin UI serves it, then the action handlers. */
    private fun bind(interfaceId: String, model: String?, vararg actions: Pair<String, (JSONObject?, INormalCallback?) -> Unit>) {
        // Keeps a BridgeProxyUIEvent (the game's own UI) or an earlier NativeUIEvent; anything
        // else is replaced by a page event for model. With a null model nothing is replaced, and
        // the actions go onto the event as found.
        var event: IInterfaceEvent = ReplaceableUIManager.getInterfaceEvent(interfaceId)
        if (event !is BridgeProxyUIEvent && event !is NativeUIEvent && model != null) {
            event = NativeUIEvent(interfaceId, model)
            ReplaceableUIManager.registerInterfaceEvent(event)
        }
        // The handlers go on whichever event now serves the id, so they run for the game's UI as
        // well.
        actions.forEach { (action, handler) -> event.registerAction(action, handler) }
    }

    private fun bindNotice(interfaceId: String, textKey: String) {
        var event: IInterfaceEvent = ReplaceableUIManager.getInterfaceEvent(interfaceId)
        // Same rule as bind, with the notice dialog as the SDK's own form.
        if (event !is BridgeProxyUIEvent && event !is NoticeUIEvent) {
            event = NoticeUIEvent(interfaceId, textKey)
            ReplaceableUIManager.registerInterfaceEvent(event)
        }
        // Every notice closes into finishLogin for its own id.
        event.registerAction("Close") { _, _ -> finishLogin(interfaceId) }
    }

    /** The SDK's own form of a one-step interface: a dialog with its text whose button runs "Close". */
    private class NoticeUIEvent(interfaceId: String, private val textKey: String) : NativeUIEvent(interfaceId, "") {
        /**
         * The dialog on screen, kept so closeUI can dismiss it; null when none is shown.
         */
        private var dialog: AlertDialog? = null

        override fun showUI() {
            val activity = ComboApplication.getCurrentActivity()
            // With no activity to show on, the notice is skipped and Close runs at once, so the
            // login still finishes.
            if (activity == null) {
                dispatchAction("Close", null, null)
                return
            }
            // Not cancelable: back and outside taps can't close it, so the button's Close, and
            // with it finishLogin, is the only way out.
            dialog = AlertDialog.Builder(activity)
                .setMessage(OSTools.getString(textKey))
                .setCancelable(false)
                .setPositiveButton(OSTools.getString("tips_button_confirm")) { _, _ -> dispatchAction("Close", null, null) }
                .show()
        }

        override fun closeUI() {
            dialog?.dismiss()
            dialog = null
        }
    }

    companion object {
        /**
         * Package prefix that turns the page names used here into full class names.
         */
        private const val PAGE = "com.dalvivex.sdk.platform.module.login."
        private val instance = UIEventCoordinator()

        fun getInstance(): UIEventCoordinator = instance
    }
}
