/*
 * Builds Retrofit services on one cached OkHttpClient. The client depends on
 * PorteOSInfo.httpTimeoutMillis and on the interceptor list. okHttpClient returns the cached
 * client until the timeout it reads differs from the one that client was built with, and
 * addInterceptor empties the cache so the next read rebuilds it. create hands that client, the
 * shared Gson converter and an RxJava2 call adapter to Retrofit for each service, so a service
 * made before a rebuild keeps the older client.
 */
package com.landaren.platform.account.oversea.sdk.internal.shared.network

import com.landaren.platform.account.oversea.sdk.PorteOSInfo
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import com.landaren.platform.account.oversea.sdk.internal.shared.utils.GsonUtils
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * Builds the Retrofit services. Every request carries PorteOSInfo.requestCommonHeader (headers the
 * call sets itself win) and runs through the added interceptors, with PorteOSInfo.httpTimeoutMillis.
 */
object HttpUtils {
    /**
     * Copy-on-write, so iterating while building a client never sees a concurrent change. Entries
     * keep insertion order, which is the order they run in.
     */
    private val interceptors = CopyOnWriteArrayList<Interceptor>()

    /**
     * The cached client. clientTimeoutMillis records the timeout it was built with and starts at
     * -1.
     */
    private var client: OkHttpClient? = null
    private var clientTimeoutMillis = -1

    private val commonHeaderInterceptor = Interceptor { chain ->
        val request = chain.request()
        val builder = request.newBuilder()
        // The map is read on every request, so changing it takes effect without rebuilding the
        // client.
        PorteOSInfo.requestCommonHeader.forEach { (name, value) ->
            if (request.header(name) == null) {
                builder.header(name, value)
            }
        }
        chain.proceed(builder.build())
    }

    val okHttpClient: OkHttpClient
        /**
         * This getter and addInterceptor both lock HttpUtils, so a rebuild never overlaps a change
         * to the list or the cache.
         */
        @Synchronized get() {
            val timeout = PorteOSInfo.httpTimeoutMillis
            val current = client
            // Example: a client built at 10000 ms is reused while the timeout stays 10000; at
            // 15000 this check fails and a new client replaces the cached one.
            if (current != null && clientTimeoutMillis == timeout) return current
            val builder = OkHttpClient.Builder()
                .connectTimeout(timeout.toLong(), TimeUnit.MILLISECONDS)
                .readTimeout(timeout.toLong(), TimeUnit.MILLISECONDS)
                .writeTimeout(timeout.toLong(), TimeUnit.MILLISECONDS)
                .addInterceptor(commonHeaderInterceptor)
            // These are added after the common header interceptor, so they already see the
            // filled-in headers.
            interceptors.forEach { builder.addInterceptor(it) }
            return builder.build().also {
                client = it
                clientTimeoutMillis = timeout
            }
        }

    /**
     * Adds an interceptor to every later request. One of each class is kept, so calling init again
     * does not add it twice.
     */
    @Synchronized
    fun addInterceptor(interceptor: Interceptor) {
        // Duplicates are judged by runtime class, so a second instance of a class already present
        // is ignored even if it is configured differently.
        if (interceptors.any { it.javaClass == interceptor.javaClass }) return
        interceptors.add(interceptor)
        client = null
    }

    /**
     * A service on [host] (a base URL such as "http://127.0.0.1:8080"; a missing trailing slash is
     * added), or null when the host is not a usable URL.
     */
    fun <T> create(klass: Class<T>, host: String): T? {
        return try {
            Retrofit.Builder()
                .baseUrl(if (host.endsWith("/")) host else "$host/")
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(GsonUtils.gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(klass)
        } catch (e: Exception) {
            // Retrofit's baseUrl throws IllegalArgumentException on an unparseable URL; that and
            // any other build failure are logged here and turned into null.
            LogUtils.e("create ${klass.simpleName} for host '$host' failed: $e", path = "network/create/failed", module = Module.API)
            null
        }
    }
}
