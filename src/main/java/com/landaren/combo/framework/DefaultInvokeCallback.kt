/*
 * Builds a JSON string of ret (the code as text), msg and the fixed data, then passes it with the
 * index to ComboInternal's result listener, if one is set.
 */
package com.landaren.combo.framework

import org.json.JSONObject

/** Sends the async result of the game's call number [index] back to the game host. */
class DefaultInvokeCallback(private val index: Int, private val data: String) {

    fun callback(code: Int, msg: String) {
        val result = JSONObject()
            .put("ret", code.toString())
            .put("msg", msg)
            .put("data", data)
            .toString()
        ComboInternal.invokeResultListener?.invoke(index, result)
    }
}
