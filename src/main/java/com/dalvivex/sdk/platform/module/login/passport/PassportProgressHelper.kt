/*
 * Keeps at most one ProgressDialog per helper and runs every show and hide on the main thread, so
 * passport callbacks can call it from any thread.
 */
package com.dalvivex.sdk.platform.module.login.passport

import android.app.ProgressDialog
import android.os.Handler
import android.os.Looper
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.torvinor.openapi.ComboApplication

/** Modal loading over the current activity while a passport request runs; a second show only updates the text. */
class PassportProgressHelper {
    private var dialog: ProgressDialog? = null

    fun showProgressWithLoading(text: String = OSTools.getString("login_request")) = onMain {
        // A dialog that is still showing gets the new text instead of a second dialog, so repeated
        // shows need only one hide.
        val current = dialog
        if (current != null && current.isShowing) {
            current.setMessage(text)
            return@onMain
        }
        val activity = ComboApplication.getCurrentActivity() ?: return@onMain
        // No dialog is made for a missing or finishing activity, and a later hide is then a no-op.
        if (activity.isFinishing) return@onMain
        dialog = ProgressDialog(activity).apply {
            setMessage(text)
            setCancelable(false)
            show()
        }
    }

    fun hideProgressWithLoading() = onMain {
        dialog?.takeIf { it.isShowing }?.dismiss()
        dialog = null
    }

    private fun onMain(block: () -> Unit) {
        // Runs the block inline on the main thread and posts it otherwise, so a show from a
        // background thread happens after the call returns.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
    }
}
