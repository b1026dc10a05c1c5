/*
 * Each call names the interface; show and update also get its elements, and toast gets a message
 * and a type.
 */
package com.landaren.combo.plugin.ui

/** The game's own UI for the SDK's interfaces, registered with ReplaceableUIManager.registerPluginUI. */
interface IPluginUI {
    fun onShow(interfaceId: String, elements: List<ComboElement>)

    fun onClose(interfaceId: String)

    fun onUpdate(interfaceId: String, elements: List<ComboElement>)

    fun onToast(msg: String, type: String)
}
