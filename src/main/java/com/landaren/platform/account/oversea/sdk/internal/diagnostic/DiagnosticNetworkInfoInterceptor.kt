/*
 * Logs each HTTP exchange that passes through the OkHttp chain to the diagnostic reporter, except
 * URLs that match the exclusion list. The request proceeds first. The response body is then read
 * once as text, and an identical response is rebuilt from that text so callers can still read it.
 * The same text is parsed as a JSON map and combined with the request parameters, status, trace
 * header and a timestamp into one flat entry. DiagnosticReporterInternal.enqueueLog then adds
 * device and account fields and applies the config filters.
 */
package com.landaren.platform.account.oversea.sdk.internal.diagnostic

import com.google.gson.Gson
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.name
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap

/**
 * Diagnostic network info interceptor
 */
internal class DiagnosticNetworkInfoInterceptor : Interceptor {
    /**
     * SimpleDateFormat is not thread-safe, and interceptors may run on several OkHttp threads at
     * once, so every use below is wrapped in synchronized on this instance.
     */
    private val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
    private val gson by lazy { Gson() }
    /**
     * A URL containing any of these substrings is returned untouched, with its body never read and
     * nothing logged.
     */
    private val blackList = listOf("loginsdk/dataUpload")

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        // Once the original body has been read, only the rebuilt response is still usable
        var result = response
        try {
            for (path in blackList) {
                if (request.url.toString().contains(path)) {
                    return response
                }
            }

            response.body?.let {
                val string = it.string()
                val body = string.toResponseBody(it.contentType())
                val newResponse = response.newBuilder().body(body).build()
                result = newResponse

                // The body must be a JSON object. An array, plain text or HTML makes fromJson
                // throw, and because result already holds the rebuilt response, the catch block
                // prints the error and returns that response without logging.
                val json = gson.fromJson(string, HashMap::class.java)

                val requestBuffer = Buffer()
                // A request with no body leaves the buffer empty, so non-GET requests without a
                // body log an empty string as their parameters.
                request.body?.writeTo(requestBuffer)

                val requestParams: String = if (request.method == "GET") {
                    // GET requests log the raw query string, or "-" when the URL has none.
                    request.url.query ?: "-"
                } else {
                    requestBuffer.readUtf8()
                }

                val requestId = response.headers("x-trace-id").firstOrNull() ?: "-"
                // Gson parses untyped numbers as Double, so a top-level retcode of 0 is logged as
                // 0.0; a missing key gives "-".
                val retCode = json["retcode"] ?: "-"
                val tkMessage = response.message
                val tkCode = response.code
                val tkTime = Date()
                val tkTimestamp = tkTime.time
                val formattedTime = synchronized(formatter) { formatter.format(tkTime) }

                DiagnosticReporterInternal.enqueueLog(
                    mapOf(
                        "network_params" to requestParams,
                        "network_method" to request.method,
                        "network_ret_code" to retCode,
                        "network_url" to request.url.toString(),
                        "network_data" to json.toString(),
                        "tk_request_id" to requestId,
                        "tk_message" to tkMessage,
                        "tk_code" to tkCode,
                        "tk_time" to formattedTime,
                        "tk_timestamp" to tkTimestamp,
                        "path" to "network/request",
                        "module" to Module.Common.name(),
                        "level" to "i"
                    )
                )

                return newResponse
            }
        } catch (e: Exception) {
            // A body that failed partway can't be read again: the caller gets the failure itself
            if (result === response) throw e
            println(e.toString())
        }
        return result
    }
}
