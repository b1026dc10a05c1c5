/*
 * Keeps a process-wide map from method name to handler. Page hosts fill it, and JsBridge reads it
 * for each page message.
 */
package com.landaren.platform.account.oversea.sdk.webview.js

import com.google.gson.JsonObject
import com.landaren.platform.account.oversea.sdk.webview.PorteOSWebView
import java.util.concurrent.ConcurrentHashMap

/**
 * The handlers a page can call through the JS bridge, by method name. The host of a page registers
 * them when it opens the page; PorteOSWebView.unRegisterBridges removes them.
 */
object JsFactory {

    fun interface JsHandler {
        /** Runs on the main thread; the result (or null) is handed back to the page. */
        fun handle(webView: PorteOSWebView, params: JsonObject): Any?
    }

    /**
     * The map is concurrent because registration and lookup may come from different threads.
     */
    private val handlers = ConcurrentHashMap<String, JsHandler>()

    fun register(name: String, handler: JsHandler) {
        // Registering a name again replaces the earlier handler.
        handlers[name] = handler
    }

    fun unRegister(name: String) {
        handlers.remove(name)
    }

    /**
     * An unknown name returns null without an error.
     */
    fun invoke(name: String, webView: PorteOSWebView, params: JsonObject): Any? =
        handlers[name]?.handle(webView, params)
}
