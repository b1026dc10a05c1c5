/*
 * Gives pay steps a non-cancelable loading dialog over the current activity and a toast for
 * failures.
 */
package com.dalvivex.sdk.platform.module.pay.googleV2.core.main.finish.base

import android.app.ProgressDialog
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.landaRen.support.http.APIException
import com.landaren.combo.support.ToastUtils
import com.torvinor.openapi.ComboApplication

/** A pay step's loading overlay on the current page, and its default error tips. */
abstract class AbstractLoadingAndErrorTips {
    private var loading: ProgressDialog? = null

    fun showLoading() {
        // With no current activity there is no dialog, and a dismiss then has nothing to close.
        val activity = ComboApplication.getCurrentActivity() ?: return
        loading = ProgressDialog(activity).apply {
            setMessage(OSTools.getString("loading"))
            setCancelable(false)
            show()
        }
    }

    fun dismissLoading() {
        loading?.dismiss()
        loading = null
    }

    fun showErrorTips(t: Throwable) {
        // An API error with a non-empty describe shows that text. Anything else, including other
        // exceptions or an empty describe, shows the generic "network_json_error" string.
        ToastUtils.show(if (t is APIException && t.describe.isNotEmpty()) t.describe else OSTools.getString("network_json_error"))
    }
}
