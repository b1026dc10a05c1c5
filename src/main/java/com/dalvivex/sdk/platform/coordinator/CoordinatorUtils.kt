/*
 * Tells whether an interface is served natively: any registered event that is not a bridge proxy
 * counts as the SDK's own page.
 */
package com.dalvivex.sdk.platform.coordinator

import com.landaren.combo.plugin.ui.BridgeProxyUIEvent
import com.landaren.combo.plugin.ui.ReplaceableUIManager

object CoordinatorUtils {
    /** True when the SDK's own page serves the interface, false when the game's plugin UI does. */
    fun isUIEventNative(name: String): Boolean = ReplaceableUIManager.getInterfaceEvent(name) !is BridgeProxyUIEvent
}
