/*
 * Cancel and close are reported apart from failure, so a host can tell a user who backed out from
 * an error. onClose also carries a page code.
 */
package com.landaren.platform.account.oversea.sdk.manager.callback

import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException

/**
 * Result of the bind-email page. Every method has an empty default, so an implementation
 * overrides only what it needs.
 */
interface IBindEmailCallback {
    fun onSuccess(account: Account) {}

    fun onFailure(exception: AccountException) {}

    fun onCancel() {}

    fun onClose(code: Int) {}
}
