/*
 * Forwards a login failure unchanged to the stored onFailure handler, with no logging or
 * reporting.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.domain.model.AccountException

internal class AppLoginByAuthTicketFailureCallback(
    private val onFailure: (exception: AccountException) -> Unit
) : (AccountException) -> Unit {

    override fun invoke(exception: AccountException) {
        onFailure(exception)
    }
}
