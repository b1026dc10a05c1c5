/*
 * Wires one replaceable-UI interface's three actions to a DeviceGrantPluginPresenter and a confirm
 * handler. The email and phone objects are the two instances; they differ in interface id, way and
 * handler.
 */
package com.dalvivex.sdk.platform.pluginui.devicegrant

import com.landaren.combo.interf.INormalCallback
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import org.json.JSONObject

/**
 * A device-grant interface of the replaceable UI with its one presenter: "GetCaptcha" asks for a code
 * ({"email"} or {"mobile"}), "Confirm" hands {"captcha"} to the prepare handler, "Back" returns to the account login.
 */
open class DeviceGrantComboUIEvent(
    val interfaceId: String,
    private val way: String,
    private val confirm: (JSONObject?, INormalCallback?) -> Unit
) {
    /**
     * Created once with the event, so every GetCaptcha and Back call reaches the same presenter.
     */
    val presenter = DeviceGrantPluginPresenter(interfaceId)

    fun register() = ReplaceableUIManager.getInterfaceEvent(interfaceId).run {
        registerAction("GetCaptcha") { json, callback ->
            presenter.check(json?.optString("email"), json?.optString("mobile"), way, callback)
        }
        // Confirm goes straight to the prepare handler and bypasses the presenter.
        registerAction("Confirm", confirm)
        registerAction("Back") { _, _ -> presenter.pluginOnBack() }
    }
}

object DeviceGrantEmailComboUIEvent :
    DeviceGrantComboUIEvent("Login.OverseaNewDeviceEmailVerify", "Way_Email", DeviceGrantEmailPrepareUIHandler)

object DeviceGrantPhoneComboUIEvent :
    DeviceGrantComboUIEvent("Login.OverseaNewDevicePhoneVerify", "Way_BindMobile", DeviceGrantPhonePrepareUIHandler)
