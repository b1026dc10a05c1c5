/*
 * Fetches the diagnostic config asynchronously over OkHttp and publishes it through a volatile
 * field that readers poll. refresh builds the URL and enqueues the call. On a parseable body with
 * retcode 0 it swaps currentConfig, then posts the callback to the main thread. A failed or
 * rejected request leaves the previous config in place.
 */
package com.landaren.platform.account.oversea.sdk.internal.diagnostic

import android.os.Handler
import android.os.Looper
import com.google.gson.JsonParser
import com.landaren.platform.account.oversea.sdk.PorteOSInfo
import com.landaren.platform.account.oversea.sdk.internal.shared.network.HttpUtils
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * Holds the diagnostic config, read from {staticConfigUrl}/loginsdk/diagnosticConfig?app_id=..
 * (envelope data {"enabled": Boolean, "disabled_paths": [String]}). Until an answer arrives, and
 * when the request fails, the default config (enabled, nothing disabled) applies.
 */
class DiagnosticConfigHelper {
    /**
     * Volatile because the OkHttp callback thread writes it and other threads read it. The whole
     * object is replaced, never changed in place.
     */
    @Volatile
    var currentConfig: DiagnosticConfig = DiagnosticConfig()
        private set

    /**
     * Lazy, so the main-looper Handler is created only once a response needs to post.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Fetches the config; [onUpdated] runs on the main thread once a new config is in place.
     */
    fun refresh(onUpdated: () -> Unit) {
        val host = PorteOSInfo.staticConfigUrl
        // Adds the slash only when it is missing, so hosts cfg and cfg/ both yield
        // cfg/loginsdk/diagnosticConfig. A URL that does not parse makes refresh return quietly
        // without ever calling onUpdated.
        val url = (if (host.endsWith("/")) host else "$host/").plus(CONFIG_PATH).toHttpUrlOrNull()
            ?.newBuilder()
            ?.addQueryParameter("app_id", PorteOSInfo.appId)
            ?.build()
            ?: return
        HttpUtils.okHttpClient.newCall(Request.Builder().url(url).get().build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                println("diagnostic config request failed: $e")
            }

            // Runs on an OkHttp thread, and use closes the response. A null from parse returns
            // before the config or the callback is touched.
            override fun onResponse(call: Call, response: Response) {
                val config = response.use { parse(it.body?.string()) } ?: return
                // Set before posting, so onUpdated always sees the new config.
                currentConfig = config
                mainHandler.post { onUpdated() }
            }
        })
    }

    private fun parse(text: String?): DiagnosticConfig? = try {
        val root = JsonParser.parseString(text.orEmpty()).asJsonObject
        // A missing retcode gives null, which is not 0, so such a body is rejected too.
        if (root.get("retcode")?.asInt != 0) {
            null
        } else {
            val data = root.getAsJsonObject("data")
            // Missing fields fall back to the defaults, enabled true and no disabled paths. A body
            // without data therefore gives the default config.
            DiagnosticConfig(
                enabled = data?.get("enabled")?.asBoolean ?: true,
                disabledPaths = data?.getAsJsonArray("disabled_paths")?.map { it.asString } ?: emptyList()
            )
        }
    } catch (e: Exception) {
        // Covers a non-JSON body, a root that is not an object, a missing body and elements of the
        // wrong type.
        null
    }

    companion object {
        private const val CONFIG_PATH = "loginsdk/diagnosticConfig"
    }
}
