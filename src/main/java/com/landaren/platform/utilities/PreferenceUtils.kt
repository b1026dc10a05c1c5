/*
 * Reads and writes single booleans in private SharedPreferences files named by the caller.
 */
package com.landaren.platform.utilities

import android.content.Context

object PreferenceUtils {
    @JvmStatic
    fun saveBoolean(context: Context, fileName: String, key: String, value: Boolean) {
        // apply writes to disk in the background, but reads in this process see the new value at
        // once.
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply()
    }

    @JvmStatic
    fun getBoolean(context: Context, fileName: String, key: String, defaultValue: Boolean = false): Boolean =
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getBoolean(key, defaultValue)
}
