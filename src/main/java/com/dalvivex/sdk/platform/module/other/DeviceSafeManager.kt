/*
 * A singleton that checks the current account entity to decide whether the reminder is needed.
 * When the reminder is shown, it marks that in SdkConfig and remembers the source page.
 */
package com.dalvivex.sdk.platform.module.other

import com.dalvivex.sdk.platform.config.SdkConfig
import com.landaren.combo.plugin.ui.ReplaceableUIManager

/** After login: the new-device reminder the server asks for on the account ("Login.DeviceRemind"). */
class DeviceSafeManager private constructor() {
    /** The page the login came from, closed when the reminder ends the login. */
    var fromUIEventName: String? = null
        private set

    /**
     * False when there is no current entity or when its deviceRemind is null or false.
     */
    fun needDeviceRemind(): Boolean = SdkConfig.getInstance().currentAccountEntity?.deviceRemind == true

    fun deviceRemind(uiEventName: String?) {
        fromUIEventName = uiEventName
        SdkConfig.getInstance().deviceRemindShown = true
        ReplaceableUIManager.getInterfaceEvent(INTERFACE_ID).showUI()
    }

    companion object {
        const val INTERFACE_ID = "Login.DeviceRemind"
        private val instance = DeviceSafeManager()

        fun getInstance(): DeviceSafeManager = instance
    }
}
