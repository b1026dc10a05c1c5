/*
 * Holds the in-app-open rules taken from the prod config and answers, per activity id, whether a
 * page may open in-app and whether it opens as a single page. updateConfig replaces all three
 * settings together, and until it runs nothing is allowed. The object also keeps the environment
 * value that the trace reads, and reports memory as JSON.
 */
package com.landaRen.sdk.inner

import android.app.ActivityManager
import android.content.Context
import com.landaRen.sdk.configList
import com.torvinor.openapi.ComboApplication
import org.json.JSONObject

/**
 * Decides whether an activity page opens in the in-app web view. The prod config lists the
 * activity ids allowed in-app ("web_inner_open_ids", or "web_inner_open_all": true) and those that
 * open as a single page ("web_inner_open_one_ids").
 */
object LinkInnerOpenManager {
    const val KEY_IDS = "web_inner_open_ids"
    const val KEY_ALL = "web_inner_open_all"
    const val KEY_ONE_IDS = "web_inner_open_one_ids"

    /**
     * These fields are volatile because the config callback and the callers of access may run on
     * different threads.
     */
    @Volatile
    private var allowAll = false
    @Volatile
    private var ids: Set<String> = emptySet()
    @Volatile
    private var oneIds: Set<String> = emptySet()

    /** The framework environment the module was given (0 = prod). */
    @Volatile
    var env: Int = 0
        private set

    /** At game start. The config itself arrives through ConfigReadyCallback, at once when it is already there. */
    fun init() {}

    fun setEnv(env: Int) {
        this.env = env
    }

    fun updateConfig(config: Map<String, Any?>) {
        // Only a real Boolean true enables all ids; the string "true" does not.
        allowAll = config[KEY_ALL] == true
        ids = configList(config[KEY_IDS]).toSet()
        oneIds = configList(config[KEY_ONE_IDS]).toSet()
    }

    /**
     * With allowAll set, every id passes here, but accessOne still needs the id in the one-ids
     * list.
     */
    fun access(activityId: String): Boolean = allowAll || activityId in ids

    fun accessOne(activityId: String): Boolean = activityId in oneIds

    /** Memory of this process and of the device, in KB, as JSON. */
    fun getRuntimeMem(): String {
        val runtime = Runtime.getRuntime()
        // Every value is in bytes divided by 1024, so 2097152 bytes become 2048.
        val json = JSONObject()
            .put("max", runtime.maxMemory() / 1024)
            .put("total", runtime.totalMemory() / 1024)
            .put("free", runtime.freeMemory() / 1024)
            .put("used", (runtime.totalMemory() - runtime.freeMemory()) / 1024)
        // The device memory fields are added only when a context and the activity service are
        // there; otherwise the JSON holds just the process values.
        val am = ComboApplication.getContext()?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        if (am != null) {
            val info = ActivityManager.MemoryInfo()
            am.getMemoryInfo(info)
            json.put("sys_avail", info.availMem / 1024).put("sys_total", info.totalMem / 1024).put("low", info.lowMemory)
        }
        return json.toString()
    }
}
