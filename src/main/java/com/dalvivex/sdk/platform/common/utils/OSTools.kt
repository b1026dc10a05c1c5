/*
 * Looks a string resource up by name at run time; with no context or no such resource, the key
 * itself is returned.
 */
package com.dalvivex.sdk.platform.common.utils

import com.torvinor.openapi.ComboApplication

/** The SDK's texts by key (res/values/strings_game.xml). */
object OSTools {
    @JvmStatic
    fun getString(key: String): String {
        val context = ComboApplication.getContext() ?: return key
        val id = context.resources.getIdentifier(key, "string", context.packageName)
        return if (id == 0) key else context.getString(id)
    }
}
