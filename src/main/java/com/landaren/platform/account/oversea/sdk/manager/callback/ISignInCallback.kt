/*
 * Unlike the third-party callback, here the bind-email ticket may be null and cancellation carries
 * a code. All four methods must be implemented.
 */
package com.landaren.platform.account.oversea.sdk.manager.callback

import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException

interface ISignInCallback {
    fun onSuccess(account: Account)

    fun onFailure(exception: AccountException)

    fun onCancel(code: Int)

    fun onBindEmail(account: Account, bindEmailTicket: String?)
}
