/*
 * Posts the toast to the main looper so callers on any thread are served; without an application
 * context nothing is shown.
 */
package com.landaren.combo.support

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.torvinor.openapi.ComboApplication

/** Short toasts from any thread. */
object ToastUtils {
    @JvmStatic
    fun show(msg: String) {
        val context = ComboApplication.getContext() ?: return
        Handler(Looper.getMainLooper()).post { Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() }
    }
}
