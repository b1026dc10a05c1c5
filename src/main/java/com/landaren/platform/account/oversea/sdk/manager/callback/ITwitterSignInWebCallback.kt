/*
 * All methods default to doing nothing, and a closed page is reported through onClose with a code,
 * not as a failure.
 */
package com.landaren.platform.account.oversea.sdk.manager.callback

import com.landaren.platform.account.oversea.sdk.domain.model.AccountException

/**
 * Result of the Twitter sign-in page: the third-party token on success.
 */
interface ITwitterSignInWebCallback {
    fun onSuccess(token: String) {}

    fun onFailure(exception: AccountException) {}

    fun onClose(code: Int) {}
}
