/*
 * Wraps the caller's failure lambda in a Function1 class; the exception reaches it unchanged, and
 * nothing is reported along the way.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.domain.model.AccountException

/**
 * Passes the reactivation failure straight through to the caller's onFailure.
 */
internal class ReactiveAccountFailureCallback(
    private val onFailure: (exception: AccountException) -> Unit
) : Function1<AccountException, Unit> {
    override fun invoke(exception: AccountException) {
        onFailure(exception)
    }
}
