/*
 * All three methods default to doing nothing. Closing the page is reported apart from failure,
 * with a code.
 */
package com.landaren.platform.account.oversea.sdk.manager.callback

import com.landaren.platform.account.oversea.sdk.domain.model.AccountException

/**
 * Result of the forgot-password page; onSuccess means the password was reset.
 */
interface IForgotPasswordCallback {
    fun onSuccess() {}

    fun onFailure(exception: AccountException) {}

    fun onClose(code: Int) {}
}
