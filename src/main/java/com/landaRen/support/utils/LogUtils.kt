/*
 * Writes debug, info, warning and error lines to the Android log under one fixed tag; JvmStatic
 * lets Java call them as static methods.
 */
package com.landaRen.support.utils

import android.util.Log

/** The framework's log. */
object LogUtils {
    private const val TAG = "combo"

    @JvmStatic
    fun d(msg: String) {
        Log.d(TAG, msg)
    }

    @JvmStatic
    fun i(msg: String) {
        Log.i(TAG, msg)
    }

    @JvmStatic
    fun w(msg: String) {
        Log.w(TAG, msg)
    }

    @JvmStatic
    fun e(msg: String) {
        Log.e(TAG, msg)
    }
}
