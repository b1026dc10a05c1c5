/*
 * Queues a toast on the main thread. It uses the last resumed activity, or the application context
 * when no activity is held.
 */
package com.landaren.platform.account.oversea.sdk.internal.utils

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.landaren.platform.account.oversea.sdk.IPorteOSToast
import com.landaren.platform.account.oversea.sdk.PorteOSInfo

/**
 * Shows the SDK's toasts through the host's [delegate], else as a plain short toast.
 */
object ToastUtils {
    var delegate: IPorteOSToast? = null

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun show(msg: String) {
        // Empty messages are dropped, and with no context at all the call does nothing.
        if (msg.isEmpty()) return
        val context = PorteOSActivityManager.currentActivity ?: PorteOSInfo.applicationContext ?: return
        // The context is captured before posting, while delegate is read inside the posted block.
        // A delegate set in between is therefore still used.
        mainHandler.post {
            val toast = delegate
            if (toast != null) {
                toast.show(context, msg)
            } else {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
