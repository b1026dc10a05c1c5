/*
 * Turns a token-invalid signal from auth-ticket login into a failure delivered through onFailure.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.data.remote.entity.common.CommonResponse
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.domain.model.AccountNetUnExpectedException

internal class AuthTicketUnexpectedTokenFailure(private val onFailure: (AccountException) -> Unit) : (String) -> Unit {
    override fun invoke(displayableMsg: String) {
        // The incoming message is ignored. The exception always carries RETCODE_TOKEN_INVALID and
        // fixed text naming appLoginByAuthTicket.
        onFailure(AccountNetUnExpectedException(CommonResponse.RETCODE_TOKEN_INVALID, "Unexpected token invalid in appLoginByAuthTicket"))
    }
}
