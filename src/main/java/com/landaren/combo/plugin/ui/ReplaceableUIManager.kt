/*
 * Resolves an interface id to the event that serves it. Ids taken over by the plugin UI win over
 * native registrations, and unknown ids get a placeholder that only logs. Actions go through the
 * same lookup, and toasts go to the registered plugin when there is one.
 */
package com.landaren.combo.plugin.ui

import com.landaRen.support.utils.LogUtils
import com.landaren.combo.interf.INormalCallback
import com.landaren.combo.support.ToastUtils
import org.json.JSONObject

/**
 * Holds the replaceable interfaces by id. An id the game's plugin UI took over answers its
 * BridgeProxyUIEvent; otherwise the SDK's native event registered for it.
 */
object ReplaceableUIManager {
    private val nativeEvents = HashMap<String, IInterfaceEvent>()
    private val pluginEvents = HashMap<String, BridgeProxyUIEvent>()
    private var plugin: IPluginUI? = null

    /** True once the game has registered a plugin UI. */
    var hasRegisterPluginUi: Boolean = false
        private set

    @Synchronized
    fun registerInterfaceEvent(event: IInterfaceEvent) {
        nativeEvents[event.interfaceId] = event
    }

    /** The game's plugin UI takes over the interfaces [interfaceIds]. */
    @Synchronized
    fun registerPluginUI(interfaceIds: Collection<String>, pluginUI: IPluginUI) {
        plugin = pluginUI
        // Each listed id gets a new bridge, replacing any earlier one, while ids not listed stay
        // native; the plugin given last is the one toasts use.
        interfaceIds.forEach { pluginEvents[it] = BridgeProxyUIEvent(it, pluginUI) }
        hasRegisterPluginUi = true
    }

    @Synchronized
    fun getInterfaceEvent(interfaceId: String): IInterfaceEvent =
        pluginEvents[interfaceId] ?: nativeEvents.getOrPut(interfaceId) { MissingUIEvent(interfaceId) }

    /** A user action on an interface (from the plugin UI or a native page) goes to its handler. */
    fun dispatchAction(interfaceId: String, action: String, params: JSONObject?, callback: INormalCallback?) {
        if (!getInterfaceEvent(interfaceId).dispatchAction(action, params, callback)) {
            // Code -10 means the resolved event has no handler for the action; with a null
            // callback the miss is silent.
            callback?.onFailed(-10, IllegalArgumentException("no action $action on $interfaceId"))
        }
    }

    /** Type: "normal", "positive" or "negative"; the plugin UI shows it when there is one. */
    fun showToast(msg: String, type: String = "normal") {
        // The plugin is read under the lock, but the toast is shown outside it.
        val pluginUI = synchronized(this) { plugin }
        if (pluginUI != null) pluginUI.onToast(msg, type) else ToastUtils.show(msg)
    }

    /** An id nobody registered: showing it is logged, so a missing flow is visible. */
    private class MissingUIEvent(interfaceId: String) : BaseInterfaceEvent(interfaceId) {
        override fun showUI() = LogUtils.w("no UI registered for $interfaceId")
        override fun closeUI() {}
        override fun updateUI(elements: List<ComboElement>) {}
    }
}
