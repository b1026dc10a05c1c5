/*
 * Defines an interface event and a base class that owns its element store and a map from action
 * name to handler. Subclasses supply only show, close and update.
 */
package com.landaren.combo.plugin.ui

import com.landaren.combo.interf.INormalCallback
import org.json.JSONObject

/** One replaceable interface (a page of the SDK), shown natively or by the game's plugin UI. */
interface IInterfaceEvent {
    val interfaceId: String

    fun showUI()

    fun closeUI()

    fun updateUI(elements: List<ComboElement>)

    fun elementsManager(): ElementsManager

    /** Handler of a user action on this interface (e.g. "confirm"), given the action's params. */
    fun registerAction(action: String, handler: (JSONObject?, INormalCallback?) -> Unit)

    /** Runs the handler of [action]; answers false when there is none. */
    fun dispatchAction(action: String, params: JSONObject?, callback: INormalCallback?): Boolean
}

/** Elements and action handlers shared by the event kinds. */
abstract class BaseInterfaceEvent(override val interfaceId: String) : IInterfaceEvent {
    private val elements = ElementsManager()
    private val actions = HashMap<String, (JSONObject?, INormalCallback?) -> Unit>()

    override fun elementsManager(): ElementsManager = elements

    override fun registerAction(action: String, handler: (JSONObject?, INormalCallback?) -> Unit) {
        // Registering the same action again replaces the earlier handler.
        synchronized(actions) { actions[action] = handler }
    }

    override fun dispatchAction(action: String, params: JSONObject?, callback: INormalCallback?): Boolean {
        // The handler is looked up under the lock but run outside it, so a handler may register or
        // dispatch other actions; any exception it throws reaches the caller of dispatchAction.
        val handler = synchronized(actions) { actions[action] } ?: return false
        handler(params, callback)
        return true
    }
}
