/*
 * Passes a verification failure straight to the stored onFailure handler without changing, logging
 * or reporting it.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.domain.model.AccountException

internal class AppLoginByAuthTicketVerifyFailureHandler(
    private val onFailure: (exception: AccountException) -> Unit
) : (AccountException) -> Unit {

    override fun invoke(exception: AccountException) {
        onFailure(exception)
    }
}
