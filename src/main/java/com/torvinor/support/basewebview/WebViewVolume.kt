/*
 * Keeps two volumes and pushes their scaled product to every listener whenever either changes.
 */
package com.torvinor.support.basewebview

import org.json.JSONObject

/**
 * Volume of the media in web pages, 0..100: the web-view volume scaled by the game's master
 * volume (setGameVolumes {"master": 0..100, ...}). Pages get it through the listeners.
 */
object WebViewVolume {
    @Volatile
    var webViewVolume: Int = 100
        private set
    @Volatile
    private var masterVolume: Int = 100
    private val listeners = mutableListOf<(Int) -> Unit>()

    fun setWebViewVolume(volume: Int) {
        webViewVolume = volume.coerceIn(0, 100)
        notifyChanged()
    }

    fun setGameVolumes(json: String) {
        // Bad JSON returns before the assignment, keeping the old master and notifying no one; a
        // missing "master" means 100.
        masterVolume = try {
            JSONObject(json).optInt("master", 100).coerceIn(0, 100)
        } catch (e: Exception) {
            return
        }
        notifyChanged()
    }

    /** The volume the pages play at, 0..100. */
    fun effectiveVolume(): Int = webViewVolume * masterVolume / 100

    fun addListener(listener: (Int) -> Unit) {
        synchronized(listeners) { listeners.add(listener) }
    }

    private fun notifyChanged() {
        // Integer arithmetic: web-view volume 80 with master 50 sends 40, and 33 with 50 sends 16.
        val volume = effectiveVolume()
        synchronized(listeners) { listeners.toList() }.forEach { it(volume) }
    }
}
