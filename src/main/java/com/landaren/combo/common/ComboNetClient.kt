/*
 * Sends JSON requests to the game SDK's server by URL id and turns the enveloped answer into a
 * typed entity or an error. A request resolves its id through the table and host at send time,
 * adds the lifecycle header and its own headers, and posts the body as JSON; the call runs on
 * OkHttp's threads. Every outcome, success or failure, is delivered to the callback on the main
 * thread. The entity type is read by reflection from the callback's generic declaration.
 */
package com.landaren.combo.common

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.landaRen.support.http.APIException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit

/**
 * The game SDK's HTTP client: requests are made by URL id. The id-to-URL table is a setting:
 * [setHost] gives the base URL that every relative path of the table is put under, [setUrl] sets one
 * id. Answers use the envelope {"retcode","message","data"}; retcode 0 is success.
 */
class ComboNetClient private constructor(private val client: OkHttpClient) {

    companion object {
        const val LIFECYCLE_ID_HEADER = "x-rpc-lifecycle_id"

        /** Default paths of the URL ids; put under the host set with [setHost]. */
        private val urlTable = mutableMapOf(
            "tokenVerify" to "/combo/granter/login/checkUserState",
            "guestLogin" to "/combo/granter/login/guestLogin",
            "accountLogin" to "/combo/granter/login/login",
            "createOrder" to "/combo/pay/createOrder",
            "riskyCheck" to "/combo/risky/check",
            "preGrantByTicket" to "/device/api/preGrantByTicket",
            "grantByTicket" to "/device/api/grantByTicket",
            "reactivateAccount" to "/combo/granter/login/reactivate",
            "payLimit" to "/pages/pay-limit"
        )
        /**
         * While the host is empty, relative paths cannot resolve, so their requests fail with code
         * -1.
         */
        private var host: String = ""
        private var lifecycleId: String = ""
        private val gson = Gson()
        /**
         * One client, with a 15-second limit on the whole call, is made on first use.
         */
        private val default by lazy {
            ComboNetClient(OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build())
        }

        fun setLifecycleId(id: String) {
            lifecycleId = id
        }

        fun defaultInstance(): ComboNetClient = default

        /** Setting: the base URL (scheme://host:port) of the game SDK's server. */
        @JvmStatic
        fun setHost(baseUrl: String) {
            host = baseUrl.trimEnd('/')
        }

        /** Setting: the path (under the host) or the absolute URL of one id. */
        @JvmStatic
        fun setUrl(urlId: String, url: String) {
            synchronized(urlTable) { urlTable[urlId] = url }
        }

        /** The URL an id stands for, or null when the table has no such id or no host is set. */
        @JvmStatic
        fun urlOf(urlId: String): String? {
            val url = synchronized(urlTable) { urlTable[urlId] } ?: return null
            // Absolute URLs bypass the host, so one id can point to another server.
            if (url.startsWith("http://") || url.startsWith("https://")) return url
            return if (host.isEmpty()) null else host + url
        }
    }

    fun requestWithUrlId(urlId: String): Request = Request(urlId)

    /** Request settings: method, body, headers. */
    class Builder {
        // A null body leaves the request as a GET; post switches it to a POST.
        internal var body: Map<String, String>? = null
        internal val headers = LinkedHashMap<String, String>()

        /** POST with the map as a JSON body. */
        fun post(body: Map<String, String>): Builder {
            this.body = body
            return this
        }

        fun header(name: String, value: String): Builder {
            // Setting the same header name twice keeps the last value.
            headers[name] = value
            return this
        }
    }

    inner class Request(private val urlId: String) {
        private val builder = Builder()

        fun withRequestConfig(config: (Builder) -> Unit): Request {
            config(builder)
            return this
        }

        fun <T> enqueue(callback: ComboResponseCallback<T>) {
            val main = Handler(Looper.getMainLooper())
            val url = urlOf(urlId)
            // A missing URL makes no network call and is still reported through the main thread,
            // like any other failure, with code -1.
            if (url == null) {
                main.post { callback.onFailure(-1, IOException("no URL for id $urlId")) }
                return
            }
            val request = okhttp3.Request.Builder().url(url)
            // The lifecycle header goes in first, and a request header of the same name replaces
            // it, since header() overwrites.
            if (lifecycleId.isNotEmpty()) request.header(LIFECYCLE_ID_HEADER, lifecycleId)
            builder.headers.forEach { (k, v) -> request.header(k, v) }
            builder.body?.let {
                request.post(gson.toJson(it).toRequestBody("application/json; charset=utf-8".toMediaType()))
            }
            // The type is resolved once per request from the callback's class; see entityType.
            val type = entityType(callback)
            client.newCall(request.build()).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    main.post { callback.onFailure(-1, e) }
                }

                override fun onResponse(call: Call, response: Response) {
                    // The answer is parsed on the network thread into a closure, and only that
                    // closure is posted, so parsing stays off the main thread; any exception while
                    // parsing becomes onFailure(-1, e).
                    val outcome: () -> Unit = try {
                        // use closes the response whether parsing succeeds or throws.
                        response.use { answer(it, callback, type) }
                    } catch (e: Exception) {
                        { callback.onFailure(-1, e) }
                    }
                    main.post(outcome)
                }
            })
        }
    }

    private fun <T> answer(response: Response, callback: ComboResponseCallback<T>, type: Type): () -> Unit {
        // On a non-2xx status the failure code is the HTTP status itself, for example 503.
        if (!response.isSuccessful) {
            val e = com.landaren.combo.net.rxadapter.HttpException(response.code, response.message)
            return { callback.onFailure(response.code, e) }
        }
        // A body that is not a JSON object throws here and ends in onFailure(-1, ...).
        val json = JsonParser.parseString(response.body?.string().orEmpty()).asJsonObject
        // A missing retcode counts as -1, so the answer is treated as an error.
        val retcode = json.get("retcode")?.asInt ?: -1
        val message = json.get("message")?.takeIf { !it.isJsonNull }?.asString.orEmpty()
        if (retcode != 0) {
            // For example, {"retcode":-210,"message":"m"} arrives as onFailure(-210, e), where
            // e.getDescribe() is "m" and isTokenInvalidWhenPay() is true.
            val e = APIException(retcode, message)
            return { callback.onFailure(retcode, e) }
        }
        val data = json.get("data")
        // A missing or null data gives onSuccess(null); the cast is unchecked, so a type mismatch
        // surfaces only where the callback uses the entity.
        @Suppress("UNCHECKED_CAST")
        val entity = if (data == null || data.isJsonNull) null else gson.fromJson<Any>(data, type) as T?
        return { callback.onSuccess(entity) }
    }

    /** The T of the callback's ComboResponseCallback<T>, as written by its (anonymous) class. */
    private fun entityType(callback: Any): Type {
        // Walks up the class chain, checking each class's interfaces and generic superclass. An
        // anonymous ComboResponseCallback<PhoneLoginEntity> yields PhoneLoginEntity; when no type
        // argument is found the result is Any, and Gson then gives its generic maps and lists.
        var clazz: Class<*>? = callback.javaClass
        while (clazz != null) {
            val supers = clazz.genericInterfaces.toList() + listOfNotNull(clazz.genericSuperclass)
            for (s in supers) {
                if (s is ParameterizedType && s.rawType == ComboResponseCallback::class.java) {
                    return s.actualTypeArguments[0]
                }
            }
            clazz = clazz.superclass
        }
        return Any::class.java
    }
}
