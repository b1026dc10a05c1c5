/*
 * Maps each grant step to an rxRequest by URL id, with a string map as the body, and returns the
 * typed Observable.
 */
package com.dalvivex.sdk.platform.pluginui.devicegrant

import com.dalvivex.sdk.platform.common.http.rxRequest
import com.dalvivex.sdk.platform.entity.GrantEntity
import com.dalvivex.sdk.platform.entity.PreGrantTicketEntity
import com.dalvivex.sdk.platform.entity.RiskyCheckEntity
import rx.Observable

/** The device grant's server calls: the risk check, the pre-grant that sends the code, and the grant that checks it. */
class DeviceGrantPluginModel {
    /**
     * scene and apiPath are sent as action_type and api_name. A null email, mobile or username
     * becomes an empty string, so every key is always sent.
     */
    fun check(scene: String, apiPath: String, email: String?, mobile: String?, username: String?): Observable<RiskyCheckEntity> =
        rxRequest(
            "riskyCheck",
            mapOf("action_type" to scene, "api_name" to apiPath, "email" to email.orEmpty(), "mobile" to mobile.orEmpty(), "username" to username.orEmpty())
        )

    /**
     * deviceGrantTicket is sent as action_ticket; challenge, seccode and validate fill the three
     * challenge fields and are empty when null.
     */
    fun preGrant(
        deviceGrantTicket: String?,
        way: String,
        requestId: String?,
        challenge: String?,
        seccode: String?,
        validate: String?
    ): Observable<PreGrantTicketEntity> =
        rxRequest(
            "preGrantByTicket",
            mapOf(
                "action_ticket" to deviceGrantTicket.orEmpty(),
                "way" to way,
                "request_id" to requestId.orEmpty(),
                "geetest_challenge" to challenge.orEmpty(),
                "geetest_seccode" to seccode.orEmpty(),
                "geetest_validate" to validate.orEmpty()
            )
        )

    /**
     * Takes a non-null code and ticket and sends them unchanged.
     */
    fun grant(code: String, ticket: String): Observable<GrantEntity> =
        rxRequest("grantByTicket", mapOf("code" to code, "ticket" to ticket))
}
