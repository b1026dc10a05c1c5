/*
 * Keeps the preload URL list from the prod config. On entering the game it makes and loads one
 * hidden named view per URL on the current activity.
 */
package com.landaRen.sdk.webview.module.preload

import com.landaRen.sdk.configList
import com.landaRen.sdk.webview.MiHoYoWebview
import com.torvinor.openapi.ComboApplication

/**
 * Preloads the pages the prod config lists ("web_preload_urls", a list or comma-separated) once the player enters the game,
 * in hidden named web views ("preload:<url>"), so their resources are cached.
 */
object PreloadManager {
    const val KEY_URLS = "web_preload_urls"
    const val NAME_PREFIX = "preload:"

    @Volatile
    private var urls: List<String> = emptyList()

    fun updateConfig(config: Map<String, Any?>) {
        urls = configList(config[KEY_URLS])
    }

    fun notifyEnterGame() {
        // Nothing is preloaded when no activity is current.
        val activity = ComboApplication.getCurrentActivity() ?: return
        for (url in urls) {
            val name = NAME_PREFIX + url
            // Names already present are skipped, so repeated game entries do not create or load
            // the same page twice.
            if (MiHoYoWebview.has(name)) continue
            MiHoYoWebview.init(activity, name)
            MiHoYoWebview.load(name, url)
        }
    }
}
