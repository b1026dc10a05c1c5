/*
 * Reports a completed sign-out, or the error that stopped it.
 */
package com.landaren.platform.account.oversea.sdk.manager.callback

import com.landaren.platform.account.oversea.sdk.domain.model.AccountException

interface SignOutCallback {
    fun onSuccess()

    fun onFailure(exception: AccountException)
}
