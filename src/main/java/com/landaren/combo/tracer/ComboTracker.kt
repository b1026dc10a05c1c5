/*
 * Serializes each event's ids, type, stage, role, account and ext into one JSON string, keeps it
 * in a bounded queue, and logs it at debug level.
 */
package com.landaren.combo.tracer

import com.landaRen.support.utils.LogUtils
import com.landaren.combo.base.IComboTraceEvent
import org.json.JSONObject

/**
 * Business-event tracker. Each event becomes one JSON record; records go to the log, and the latest
 * ones are kept for reading.
 */
object ComboTracker {
    private const val MAX = 200
    private val records = ArrayDeque<String>()

    @JvmStatic
    fun log(event: IComboTraceEvent, roleId: String, accountType: String, uid: String, ext: Map<String, Any?>?) {
        val record = JSONObject()
            .put("event_id", event.eventId)
            .put("event_name", event.eventName)
            .put("type", event.type)
            .put("stage", event.stage)
            .put("role_id", roleId)
            .put("account_type", accountType)
            .put("uid", uid)
            .put("ext", ext?.let { JSONObject(it) } ?: JSONObject.NULL)
            .toString()
        // A null ext is written as JSON null, so the ext key is always present.
        synchronized(records) {
            records.addLast(record)
            // Oldest-first eviction: adding the 201st record drops the first, leaving the latest
            // 200; records() returns a copy.
            if (records.size > MAX) records.removeFirst()
        }
        LogUtils.d("trace $record")
    }

    @JvmStatic
    fun records(): List<String> = synchronized(records) { records.toList() }
}
