/*
 * One method: show the message in the given context.
 */
package com.landaren.platform.account.oversea.sdk

import android.content.Context

/**
 * Lets the host show the SDK's toasts in its own style.
 */
interface IPorteOSToast {
    fun show(context: Context, msg: String)
}
