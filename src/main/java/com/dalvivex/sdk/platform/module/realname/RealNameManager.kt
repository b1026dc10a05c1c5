/*
 * A singleton whose open registers the real-name flow with UIEventCoordinator and only then shows
 * the interface, in that order on every call.
 */
package com.dalvivex.sdk.platform.module.realname

import com.dalvivex.sdk.platform.UIEventCoordinator
import com.landaren.combo.plugin.ui.ReplaceableUIManager

/** After login: the real-name step ("Login.RealName"); closing it ends the login. */
class RealNameManager private constructor() {
    fun open() {
        UIEventCoordinator.getInstance().registerRealNameUIFlow()
        ReplaceableUIManager.getInterfaceEvent(INTERFACE_ID).showUI()
    }

    companion object {
        const val INTERFACE_ID = "Login.RealName"
        private val instance = RealNameManager()

        fun getInstance(): RealNameManager = instance
    }
}
