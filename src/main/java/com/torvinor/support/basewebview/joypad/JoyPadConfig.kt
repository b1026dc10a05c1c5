package com.torvinor.support.basewebview.joypad

import org.json.JSONObject

/**
 * Controller (joypad) navigation inside web pages: enable 0..1, type 0..3, exchange (swap of the
 * confirm/back buttons) 0..1, close-button type 0..3, close allowed. Pages get it through the listeners.
 */
object JoyPadConfig {
    @Volatile var joyPadEnable = 0
        private set
    @Volatile var joyPadType = 0
        private set
    @Volatile var joyPadExchange = 0
        private set
    @Volatile var joyPadCloseButtonType = 1
        private set
    @Volatile var joyPadCloseEnable = true
        private set
    private val listeners = mutableListOf<(JSONObject) -> Unit>()

    fun setJoyPadEnable(value: Int) = change { joyPadEnable = value.coerceIn(0, 1) }

    fun setJoyPadType(value: Int) = change { joyPadType = value.coerceIn(0, 3) }

    fun setJoyPadExchange(value: Int) = change { joyPadExchange = value.coerceIn(0, 1) }

    fun setJoyPadCloseButtonType(value: Int) = change { joyPadCloseButtonType = value.coerceIn(0, 3) }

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
        block()
        val json = toJson()
        synchronized(listeners) { listeners.toList() }.forEach { it(json) }
    }
}
