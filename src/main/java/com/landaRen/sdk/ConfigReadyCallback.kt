/*
 * Passes each prod config map to the in-app-open gate and to the preloader. Their list settings
 * are parsed by configList, which reads " a, ,b" as [a, b] and reads anything other than a
 * collection or a string as an empty list.
 */
package com.landaRen.sdk

import com.landaRen.sdk.inner.LinkInnerOpenManager
import com.landaRen.sdk.webview.module.preload.PreloadManager
import com.landaren.combo.config.ConfigCenter

/** Hands the web part of the prod config to the in-app-open gate and the preloader. */
class ConfigReadyCallback : ConfigCenter.IConfigReadyCallback {
    /**
     * Both consumers replace their whole state from the map, so a later config drops keys that an
     * earlier one set.
     */
    override fun onConfigReady(config: Map<String, Any?>) {
        LinkInnerOpenManager.updateConfig(config)
        PreloadManager.updateConfig(config)
    }
}

/** A list in the prod config: a list, or a comma-separated string. */
internal fun configList(value: Any?): List<String> = when (value) {
    is Collection<*> -> value.mapNotNull { it?.toString() }
    is String -> value.split(',').map { it.trim() }.filter { it.isNotEmpty() }
    else -> emptyList()
}
