/*
 * Asks the server to reactivate a frozen account by its ticket, under the "reactivateAccount"
 * request id; a null ticket is sent as an empty string, and the answer arrives as a phone-login
 * entity.
 */
package com.dalvivex.sdk.platform.pluginui.reactivation

import com.dalvivex.sdk.platform.common.http.rxRequest
import com.dalvivex.sdk.platform.entity.PhoneLoginEntity
import rx.Observable

/** The game server's reactivation of a frozen account by its reactivate ticket. */
class ReactivateAccountPluginModel {
    fun reactivateAccount(ticket: String?): Observable<PhoneLoginEntity> =
        rxRequest("reactivateAccount", mapOf("ticket" to ticket.orEmpty()))
}
