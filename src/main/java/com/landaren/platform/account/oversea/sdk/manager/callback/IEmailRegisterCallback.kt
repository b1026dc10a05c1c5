/*
 * Every method has an empty default, so a host can listen only for success; a closed page arrives
 * through onClose with its code.
 */
package com.landaren.platform.account.oversea.sdk.manager.callback

import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException

/**
 * Result of the email register page.
 */
interface IEmailRegisterCallback {
    fun onSuccess(account: Account) {}

    fun onFailure(exception: AccountException) {}

    fun onClose(code: Int) {}
}
