package com.landaren.combo.trace

import com.landaRen.support.utils.LogUtils
import org.json.JSONObject

/** Records diagnostic events of the game SDK (the "h5log" sink); kept in the log and in memory. */
object H5LogProxy {
    private const val MAX = 100
    private val events = ArrayDeque<String>()

    fun recordEvent(event: Map<String, String>) {
        val line = JSONObject(event as Map<*, *>).toString()
        synchronized(events) {
            events.addLast(line)
            if (events.size > MAX) events.removeFirst()
        }
        LogUtils.i("h5log $line")
    }

    fun recordedEvents(): List<String> = synchronized(events) { events.toList() }
}
