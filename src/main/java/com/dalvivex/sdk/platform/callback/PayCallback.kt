/*
 * Game-side listener of one purchase: success with the platform order id, cancel, or failure with
 * a code and texts.
 */
package com.dalvivex.sdk.platform.callback

/** The game's listener for the outcome of a purchase. */
interface PayCallback {
    fun onSuccess(platformOrderId: String?)

    fun onCancel(cancelDesc: String?)

    fun onFailed(code: Int, errMsg: String?, failedDesc: String?)
}
