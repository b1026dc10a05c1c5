/*
 * Shows and closes the reactivation and new-device verify interfaces through the replaceable UI
 * manager, each reached by its interface id.
 */
package com.dalvivex.sdk.platform.router

import com.landaren.combo.plugin.ui.ReplaceableUIManager

/** Opens and leaves the reactivation and device-grant interfaces (native page or the game's plugin UI). */
object MDKOSRouter {
    const val REACTIVATION = "Login.Reactivation"
    const val GRANT_EMAIL = "Login.OverseaNewDeviceEmailVerify"
    const val GRANT_PHONE = "Login.OverseaNewDevicePhoneVerify"

    /** Shows the reactivation interface; its back leads to the account login whatever page [from] names. */
    fun gotoReactivateAccount(from: String?) {
        // The interface is shown the same way for every caller, whatever [from] holds.
        ReplaceableUIManager.getInterfaceEvent(REACTIVATION).showUI()
    }

    /** way: "Way_Email", "Way_BindMobile" or "" (neither bound: the email page). */
    fun gotoGrantDevice(way: String, isDoubleBind: Boolean, needRealName: Boolean) {
        // Any way other than "Way_BindMobile", including the empty one, picks the email interface.
        val event = ReplaceableUIManager.getInterfaceEvent(if (way == "Way_BindMobile") GRANT_PHONE else GRANT_EMAIL)
        // The flag reaches the interface as the text "true" or "false" of its "double_bind"
        // element, and it is set before showUI.
        event.elementsManager().getElement("double_bind").setText(isDoubleBind.toString())
        event.showUI()
    }

    /** Leaves the reactivation page for the account login. */
    fun backFromReactivateAccount() {
        ReplaceableUIManager.getInterfaceEvent(REACTIVATION).closeUI()
        // The reactivation interface closes before the account login is shown, so the two are not
        // up together.
        ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin").showUI()
    }
}
