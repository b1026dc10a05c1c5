/*
 * Keeps web views by name over the content view of the game's activity. Every public call runs on
 * the main thread: at once when the caller is already there, posted otherwise. init makes a hidden
 * view and registers it; load, show and close then act on it by name, and calls for an unknown
 * name do nothing. Volume and joypad settings are pushed into every view when they change, and
 * into each page when it finishes loading. The user agent is rebuilt from the base or cloud agent,
 * the per-view suffix and the global suffix whenever any of them changes.
 */
package com.landaRen.sdk.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.torvinor.support.basewebview.WebViewVolume
import com.torvinor.support.basewebview.joypad.JoyPadConfig
import org.json.JSONObject

/**
 * Web views keyed by name, laid over the game's activity. A view is created hidden (init), loads,
 * shows and closes on request, and reports its page events to its listener as JSON strings:
 * {"name", "event": "loadStart" | "loadFinish" | "loadError" | "show" | "close", "url", "code", "msg"}.
 */
object MiHoYoWebview {

    /**
     * baseUserAgent is the view's default agent as read at creation; keeping it lets the suffixes
     * be re-applied without stacking.
     */
    private class Entry(val activity: Activity, val webView: WebView, val baseUserAgent: String) {
        var listener: ((String) -> Unit)? = null
        var extraUserAgent = ""
        var cloudUserAgent: String? = null
    }

    /**
     * Access is synchronized because has and onActivityDestroyed can read the map off the main
     * thread; insertion order is kept.
     */
    private val entries = LinkedHashMap<String, Entry>()
    private var globalUserAgent = ""
    private val main = Handler(Looper.getMainLooper())

    init {
        // These listeners are registered once, when this object is first used, and they reach
        // every live view.
        WebViewVolume.addListener { volume -> onMain { entries.values.forEach { applyVolume(it.webView, volume) } } }
        JoyPadConfig.addListener { json -> onMain { entries.values.forEach { applyJoyPad(it.webView, json) } } }
    }

    private fun onMain(block: () -> Unit) {
        // A call made on the main thread runs synchronously, so, for example, init is complete
        // before a following load on that thread.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
    }

    fun has(name: String): Boolean = synchronized(entries) { entries.containsKey(name) }

    private fun entry(name: String): Entry? = synchronized(entries) { entries[name] }

    @SuppressLint("SetJavaScriptEnabled")
    fun init(activity: Activity, name: String) = onMain {
        // A second init with a name already taken is ignored, even when it comes from another
        // activity.
        if (has(name)) return@onMain
        val webView = WebView(activity)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // The view is created hidden and is not attached; show adds it to the activity.
        webView.visibility = View.GONE
        val entry = Entry(activity, webView, webView.settings.userAgentString.orEmpty())
        // The client captures the entry, so each event goes to whatever listener is set at the
        // time it is emitted.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                emit(entry, name, "loadStart", url)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                // The settings are re-applied after each load, since a new page starts without
                // them.
                applyVolume(view, WebViewVolume.effectiveVolume())
                applyJoyPad(view, JoyPadConfig.toJson())
                emit(entry, name, "loadFinish", url)
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Errors of subresources such as images are dropped; only a failed main page is
                // reported.
                if (request.isForMainFrame) {
                    emit(entry, name, "loadError", request.url?.toString(), error.errorCode, error.description?.toString())
                }
            }
        }
        // The entry is registered only after its client is set, so has() stays false until the
        // view is complete.
        synchronized(entries) { entries[name] = entry }
        applyUserAgent(entry)
    }

    fun setUniWebViewListener(name: String, listener: ((String) -> Unit)?) = onMain {
        entry(name)?.listener = listener
    }

    /** Replaces the page's user agent (the cloud-game one); the global suffix still applies. */
    fun setUserAgentCloud(name: String, userAgent: String) = onMain {
        entry(name)?.let {
            it.cloudUserAgent = userAgent
            applyUserAgent(it)
        }
    }

    fun load(name: String, url: String) = onMain {
        // Loading needs no attached view: a hidden view still loads, and the preloader relies on
        // that.
        entry(name)?.webView?.loadUrl(url)
    }

    fun show(name: String) = onMain {
        val entry = entry(name) ?: return@onMain
        // The view is attached to the content only on the first show; later shows just make it
        // visible and raise it.
        if (entry.webView.parent == null) {
            // Without a content view the show is abandoned and no event is emitted.
            val content = entry.activity.findViewById<ViewGroup>(android.R.id.content) ?: return@onMain
            content.addView(
                entry.webView,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
        }
        entry.webView.visibility = View.VISIBLE
        entry.webView.bringToFront()
        emit(entry, name, "show", entry.webView.url)
    }

    fun close(name: String) = onMain {
        // The entry is removed from the map first, so a second close of the same name does
        // nothing.
        val entry = synchronized(entries) { entries.remove(name) } ?: return@onMain
        (entry.webView.parent as? ViewGroup)?.removeView(entry.webView)
        entry.webView.destroy()
        // The listener gets "close" after the view is destroyed, with no url.
        emit(entry, name, "close", null)
    }

    fun appendGlobalUserAgent(content: String) = onMain {
        // Suffixes accumulate: appending "A" and then "B" gives "A B", and trim drops the leading
        // space of the first.
        globalUserAgent = (globalUserAgent + " " + content).trim()
        // A copy of the entries is taken under the lock, so the agent updates run outside it.
        synchronized(entries) { entries.values.toList() }.forEach { applyUserAgent(it) }
    }

    fun appendUserAgent(name: String, content: String) = onMain {
        entry(name)?.let {
            it.extraUserAgent = (it.extraUserAgent + " " + content).trim()
            applyUserAgent(it)
        }
    }

    private fun applyUserAgent(entry: Entry) {
        // With base "Mozilla/5.0", extra "X" and an empty global suffix, the agent is "Mozilla/5.0
        // X"; empty parts are filtered out, so no double spaces appear. A cloud agent, once set,
        // takes the base's place.
        val ua = listOf(entry.cloudUserAgent ?: entry.baseUserAgent, entry.extraUserAgent, globalUserAgent)
            .filter { it.isNotEmpty() }.joinToString(" ")
        entry.webView.settings.userAgentString = ua
    }

    private fun applyVolume(webView: WebView, volume: Int) {
        // Volume runs from 0 to 100 and is scaled to the media range 0 to 1, so 50 gives 0.5; only
        // the media present at that moment are set.
        webView.evaluateJavascript(
            "document.querySelectorAll('audio,video').forEach(function(m){m.volume=${volume / 100.0};});", null
        )
    }

    private fun applyJoyPad(webView: WebView, json: JSONObject) {
        webView.evaluateJavascript("window.joypadConfig=$json;", null)
    }

    private fun emit(entry: Entry, name: String, event: String, url: String?, code: Int = 0, msg: String? = null) {
        // With no listener set, the event is dropped, not queued.
        val listener = entry.listener ?: return
        val json = JSONObject().put("name", name).put("event", event)
        if (url != null) json.put("url", url)
        // Code and message are added only for loadError, with the message empty when missing.
        if (event == "loadError") json.put("code", code).put("msg", msg.orEmpty())
        listener(json.toString())
    }

    /**
     * Only views created with this very activity instance are resumed or paused.
     */
    fun onActivityResumed(activity: Activity) = forActivity(activity) { it.webView.onResume() }

    fun onActivityPaused(activity: Activity) = forActivity(activity) { it.webView.onPause() }

    /** The views of a destroyed activity are closed with it. */
    fun onActivityDestroyed(activity: Activity) {
        // The names are collected under the lock and closed afterwards, since close takes the lock
        // itself and may be posted.
        val names = synchronized(entries) { entries.filterValues { it.activity === activity }.keys.toList() }
        names.forEach { close(it) }
    }

    private fun forActivity(activity: Activity, block: (Entry) -> Unit) {
        synchronized(entries) { entries.values.filter { it.activity === activity } }.forEach(block)
    }
}
