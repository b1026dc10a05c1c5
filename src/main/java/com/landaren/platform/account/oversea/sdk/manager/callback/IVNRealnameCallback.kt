/*
 * An implementation overrides only what it needs, since every method defaults to an empty body.
 */
package com.landaren.platform.account.oversea.sdk.manager.callback

import com.landaren.platform.account.oversea.sdk.domain.model.AccountException

/**
 * Result of the VN real-name page.
 */
interface IVNRealnameCallback {
    fun onSuccess() {}

    fun onFailure(exception: AccountException) {}

    fun onClose(code: Int) {}
}
