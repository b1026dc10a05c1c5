/*
 * Function1 wrapper for the captcha check's failure; errors such as -20009, raised when no
 * activity is resumed, reach the caller's onFailure unchanged.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.domain.model.AccountException

/**
 * GeeTest failures go to onFailure directly, with no end-failure report.
 */
internal class ReactiveAccountGeeTestVerifyFailureCallback(
    private val onFailure: (exception: AccountException) -> Unit
) : Function1<AccountException, Unit> {
    override fun invoke(exception: AccountException) {
        onFailure(exception)
    }
}
