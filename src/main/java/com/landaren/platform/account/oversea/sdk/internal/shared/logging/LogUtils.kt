/*
 * Writes every log line to logcat, falling back to stdout off the device, and then forwards it to
 * DiagnosticReporterInternal. The five level methods differ only in priority and level letter. A
 * thread-local flag stops logging done inside the forwarding from forwarding again, which would
 * otherwise recurse.
 */
package com.landaren.platform.account.oversea.sdk.internal.shared.logging

import android.util.Log
import com.landaren.platform.account.oversea.sdk.internal.diagnostic.DiagnosticReporterInternal

/**
 * The SDK log. Each line goes to logcat and, as a diagnostic log, to the host's DiagnosticReporter
 * (see DiagnosticReporterInternal). [tag] names the caller, [path] the step ("area/action/result").
 */
object LogUtils {
    private const val DEFAULT_TAG = "PorteOS"

    /**
     * All five entry points share these defaults: no throwable, the default tag, no path and the
     * API module.
     */
    @JvmStatic
    fun v(msg: String, throwable: Throwable? = null, tag: String = "", path: String = "", module: Module = Module.API) =
        log(Log.VERBOSE, "v", msg, throwable, tag, path, module)

    @JvmStatic
    fun d(msg: String, throwable: Throwable? = null, tag: String = "", path: String = "", module: Module = Module.API) =
        log(Log.DEBUG, "d", msg, throwable, tag, path, module)

    @JvmStatic
    fun i(msg: String, throwable: Throwable? = null, tag: String = "", path: String = "", module: Module = Module.API) =
        log(Log.INFO, "i", msg, throwable, tag, path, module)

    @JvmStatic
    fun w(msg: String, throwable: Throwable? = null, tag: String = "", path: String = "", module: Module = Module.API) =
        log(Log.WARN, "w", msg, throwable, tag, path, module)

    @JvmStatic
    fun e(msg: String, throwable: Throwable? = null, tag: String = "", path: String = "", module: Module = Module.API) =
        log(Log.ERROR, "e", msg, throwable, tag, path, module)

    private fun log(
        priority: Int,
        level: String,
        msg: String,
        throwable: Throwable?,
        tag: String,
        path: String,
        module: Module
    ) {
        // An empty tag becomes PorteOS, and a path prefixes the text, so path login/api/fail gives
        // [login/api/fail] msg.
        val logTag = tag.ifEmpty { DEFAULT_TAG }
        val text = if (path.isEmpty()) msg else "[$path] $msg"
        try {
            Log.println(priority, logTag, if (throwable == null) text else text + "\n" + Log.getStackTraceString(throwable))
        } catch (e: Throwable) {
            // android.util.Log is not available off the device (plain JVM).
            println("$level/$logTag: $text")
        }
        // A log written while a diagnostic log is being built is not forwarded again.
        if (forwarding.get() == true) return
        forwarding.set(true)
        try {
            // The forwarded message carries the throwable's toString, not the stack trace that
            // logcat gets.
            val fullMsg = if (throwable == null) msg else "$msg: $throwable"
            // An empty path is forwarded as null.
            DiagnosticReporterInternal.wrap(path.ifEmpty { null }, fullMsg, level, logTag, module.name())
        } catch (e: Exception) {
            println("diagnostic log failed: $e")
        } finally {
            // Reset in finally, so a wrap that throws never leaves the thread muted.
            forwarding.set(false)
        }
    }

    /**
     * The flag is per thread, so logs from other threads are still forwarded while one thread is
     * inside wrap.
     */
    private val forwarding = ThreadLocal<Boolean>()
}
