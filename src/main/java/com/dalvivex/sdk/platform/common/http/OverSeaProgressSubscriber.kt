/*
 * Wraps a request's subscription in a non-cancelable progress dialog. onStart opens it on the
 * current activity, and whichever of onNext, onError or onCompleted comes first dismisses it. hide
 * may run again harmlessly.
 */
package com.dalvivex.sdk.platform.common.http

import android.app.ProgressDialog
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.landaRen.support.http.APIException
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.torvinor.openapi.ComboApplication
import rx.Subscriber

/** A request's subscriber that shows a progress dialog on the current page while the request runs, and an error toast when it fails. */
abstract class OverSeaProgressSubscriber<T> : Subscriber<T>() {
    private var dialog: ProgressDialog? = null

    open fun getNoticeText(): String = OSTools.getString("loading")

    abstract fun call(t: T)

    override fun onStart() {
        // With no activity, no dialog is shown, but the request still runs.
        val activity = ComboApplication.getCurrentActivity() ?: return
        dialog = ProgressDialog(activity).apply {
            setMessage(getNoticeText())
            setCancelable(false)
            show()
        }
    }

    override fun onNext(t: T) {
        hide()
        call(t)
    }

    override fun onError(e: Throwable) {
        hide()
        // The server's describe text is shown when present; otherwise the generic network text is
        // used.
        ReplaceableUIManager.showToast(
            if (e is APIException && e.describe.isNotEmpty()) e.describe else OSTools.getString("network_json_error")
        )
    }

    override fun onCompleted() = hide()

    private fun hide() {
        dialog?.dismiss()
        dialog = null
    }
}
