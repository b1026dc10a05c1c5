/*
 * Logs each event map as one JSON object at info level, prefixed with h5log.
 */
package com.landaren.combo.trace

import com.landaRen.support.utils.LogUtils
import org.json.JSONObject

/** Records diagnostic events of the game SDK (the "h5log" sink) in the log. */
object H5LogProxy {
    fun recordEvent(event: Map<String, String>) {
        LogUtils.i("h5log ${JSONObject(event)}")
    }
}
