/*
 * Writes Android log lines under one tag, with the optional module and flow put before the
 * message.
 */
package com.torvinor.module.passport.platform.os.utils

import android.util.Log

/** The passport module's log; [logTag] and [module] name the flow (e.g. "passport/login/pwd"). */
object PassportLogUtil {
    private const val TAG = "PassportOS"

    /**
     * Null parts are skipped: module "a", logTag null and msg "m" give "a m".
     */
    private fun line(msg: String, logTag: String?, module: String?): String =
        listOfNotNull(module, logTag, msg).joinToString(" ")

    fun d(msg: String) {
        Log.d(TAG, msg)
    }

    fun i(msg: String, logTag: String? = null, throwable: Throwable? = null, module: String? = null) {
        Log.i(TAG, line(msg, logTag, module), throwable)
    }

    fun e(msg: String, logTag: String? = null, throwable: Throwable? = null, module: String? = null) {
        Log.e(TAG, line(msg, logTag, module), throwable)
    }
}
