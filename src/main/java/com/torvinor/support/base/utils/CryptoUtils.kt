/*
 * Stores one process-wide context for the crypto helper.
 */
package com.torvinor.support.base.utils

import android.content.Context

/**
 * The shared support library's crypto helper. It needs the application context before its first
 * use; [context] stays null until [init].
 */
object CryptoUtils {
    @Volatile
    var context: Context? = null
        private set

    @JvmStatic
    fun init(context: Context) {
        // An application context outlives activities, so a passed activity is not kept.
        this.context = context.applicationContext ?: context
    }
}
