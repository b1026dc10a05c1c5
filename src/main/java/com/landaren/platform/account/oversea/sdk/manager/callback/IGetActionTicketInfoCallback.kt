/*
 * Reports whether the ticket's third-party account is already bound, plus a third-party email
 * string.
 */
package com.landaren.platform.account.oversea.sdk.manager.callback

import com.landaren.platform.account.oversea.sdk.domain.model.AccountException

interface IGetActionTicketInfoCallback {
    fun onSuccess(thirdPartyBounded: Boolean, thirdPartyEmail: String)

    fun onFailure(failure: AccountException)
}
