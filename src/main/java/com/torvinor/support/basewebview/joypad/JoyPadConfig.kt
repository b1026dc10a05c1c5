/*
 * Keeps five controller settings and, after each setter, sends a fresh JSON snapshot of all of
 * them to every listener.
 */
package com.torvinor.support.basewebview.joypad

import org.json.JSONObject

/**
 * Controller (joypad) navigation inside web pages: enable 0..1, type 0..3, exchange (swap of the
 * confirm/back buttons) 0..1, close-button type 0..3 (the web module clamps them), close allowed.
 * Pages get it through the listeners.
 */
object JoyPadConfig {
    @Volatile private var joyPadEnable = 0
    @Volatile private var joyPadType = 0
    @Volatile private var joyPadExchange = 0
    /**
     * Before any setter, toJson gives enable 0, type 0, exchange 0, closeButtonType 1 and
     * closeEnable true.
     */
    @Volatile private var joyPadCloseButtonType = 1
    @Volatile private var joyPadCloseEnable = true
    private val listeners = mutableListOf<(JSONObject) -> Unit>()

    fun setJoyPadEnable(value: Int) = change { joyPadEnable = value }

    fun setJoyPadType(value: Int) = change { joyPadType = value }

    fun setJoyPadExchange(value: Int) = change { joyPadExchange = value }

    fun setJoyPadCloseButtonType(value: Int) = change { joyPadCloseButtonType = value }

    fun setJoyPadCloseEnable(value: Boolean) = change { joyPadCloseEnable = value }

    fun toJson(): JSONObject = JSONObject()
        .put("enable", joyPadEnable)
        .put("type", joyPadType)
        .put("exchange", joyPadExchange)
        .put("closeButtonType", joyPadCloseButtonType)
        .put("closeEnable", joyPadCloseEnable)

    fun addListener(listener: (JSONObject) -> Unit) {
        synchronized(listeners) { listeners.add(listener) }
    }

    private fun change(block: () -> Unit) {
        // Values are stored as given, without clamping. Listeners are copied under the lock and
        // called outside it, so a listener can add another without changing the list being walked.
        block()
        val json = toJson()
        synchronized(listeners) { listeners.toList() }.forEach { it(json) }
    }
}
