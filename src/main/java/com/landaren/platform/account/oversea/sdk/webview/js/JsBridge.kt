/*
 * Parses each page message, drops malformed ones and hands the rest to JsFactory on the main
 * thread. The publish extension then sends the handler's result back as a JSON event.
 */
package com.landaren.platform.account.oversea.sdk.webview.js

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.landaren.platform.account.oversea.sdk.webview.PorteOSWebView

/**
 * The object a page reaches as `MiHoYoSDKInvoke`. The page posts
 * `JSON.stringify({method, params, callbackId})`; the handler registered in JsFactory under
 * `method` runs on the main thread, and when a callbackId is given its result goes back to the page
 * as `miHoYoGameJSSDK.publish({type: 'callback', callbackId, data})`.
 */
class JsBridge(private val webView: PorteOSWebView) {

    /**
     * JavascriptInterface methods are called on a WebView background thread, so the handler work
     * and evaluateJavascript are moved to the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun postMessage(message: String) {
        // Text that is not a JSON object is dropped without any reply.
        val json = runCatching { JsonParser.parseString(message).asJsonObject }.getOrNull() ?: return
        val method = json.get("method")?.takeIf { it.isJsonPrimitive }?.asString ?: return
        // Missing or non-object params become an empty object, so a handler always receives a
        // non-null JsonObject.
        val params = json.get("params")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        // A numeric callbackId is accepted and read in its string form.
        val callbackId = json.get("callbackId")?.takeIf { it.isJsonPrimitive }?.asString
        mainHandler.post {
            // An unregistered method gives null, which is still published as null data when a
            // callbackId is present.
            val result = JsFactory.invoke(method, webView, params)
            if (!callbackId.isNullOrEmpty()) {
                webView.publish("callback", result, callbackId)
            }
        }
    }
}

/** Hands an event to the page: `miHoYoGameJSSDK.publish({type, callbackId, data})` (callbackId only when given). */
internal fun PorteOSWebView.publish(type: String, data: Any?, callbackId: String? = null) {
    val event = JsonObject()
    event.addProperty("type", type)
    callbackId?.let { event.addProperty("callbackId", it) }
    // Gson turns the result into a tree; a null result becomes JSON null.
    event.add("data", Gson().toJsonTree(data))
    evaluateJavascript("javascript:miHoYoGameJSSDK.publish($event)", null)
}
