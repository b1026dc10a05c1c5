/*
 * Holds one shared Gson with HTML escaping off, so characters such as = and < stay literal in
 * request bodies and signatures. fromJson turns null, empty or unparseable input into null instead
 * of throwing.
 */
package com.landaren.platform.account.oversea.sdk.internal.shared.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object GsonUtils {
    val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

    fun toString(any: Any?): String = gson.toJson(any)

    fun <T> fromJson(json: String?, klass: Class<T>): T? = try {
        if (json.isNullOrEmpty()) null else gson.fromJson(json, klass)
    } catch (e: Exception) {
        null
    }
}
