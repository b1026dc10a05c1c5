/*
 * Success carries a result string; failure carries a code and an exception.
 */
package com.landaren.combo.interf

/** Result of an action handed over with a plugin-UI event. */
interface INormalCallback {
    fun onSuccess(result: String)

    fun onFailed(code: Int, e: Exception)
}
