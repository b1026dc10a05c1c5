/*
 * Receives an action ticket obtained with the SToken, together with user info as a loosely typed
 * map.
 */
package com.landaren.platform.account.oversea.sdk.manager.callback

import com.landaren.platform.account.oversea.sdk.domain.model.AccountException

interface GetActionTicketBySTokenCallback {
    fun onSuccess(actionTicket: String, userInfo: Map<String, Any?>)

    fun onFailure(exception: AccountException)
}
