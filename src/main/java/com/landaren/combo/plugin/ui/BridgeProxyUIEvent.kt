/*
 * Forwards each UI call to the plugin with this interface id; show passes a snapshot of the
 * current elements.
 */
package com.landaren.combo.plugin.ui

/** An interface served by the game's plugin UI: show, close and update go to the plugin. */
class BridgeProxyUIEvent(interfaceId: String, private val plugin: IPluginUI) : BaseInterfaceEvent(interfaceId) {

    override fun showUI() = plugin.onShow(interfaceId, elementsManager().elements())

    override fun closeUI() = plugin.onClose(interfaceId)

    override fun updateUI(elements: List<ComboElement>) = plugin.onUpdate(interfaceId, elements)
}
