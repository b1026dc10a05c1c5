/*
 * Reads and writes boolean flags in one private shared-preferences file; a missing key reads as
 * false, and saves are applied asynchronously.
 */
package com.landaRen.support.utils

import android.content.Context

/** Flags kept in the framework's shared preferences. */
object PreferenceTools {
    private const val FILE = "combo_preferences"

    @JvmStatic
    fun getBoolean(context: Context, key: String): Boolean =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(key, false)

    @JvmStatic
    fun saveBoolean(context: Context, key: String, value: Boolean) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply()
    }
}
