package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.domain.model.AccountNetUnExpectedException

/**
 * Ignores its argument and always fails with code -100 and a fixed message.
 */
internal class AuthTicketUnexpectedTokenFailure(private val onFailure: (AccountException) -> Unit) : (String) -> Unit {
    override fun invoke(it: String) {
        onFailure(AccountNetUnExpectedException((-100), "Unexpected token invalid in appLoginByAuthTicket"))
    }
}
