/*
 * Login calls to the game server: Model sends each one through rxRequest under its URL id and
 * turns an answer without an account into an error, so subscribers only see entities with an
 * account. The retcodes are shared constants of the game SDK.
 */
package com.dalvivex.sdk.platform.common.http

import com.dalvivex.sdk.platform.entity.PhoneLoginEntity
import rx.Observable

/** The game server's login calls (URL ids of ComboNetClient) and the game SDK's retcodes. */
class ApiContract {
    interface GuestLogin {
        fun guestLogin(params: Map<String, String>): Observable<PhoneLoginEntity>
    }

    interface AccountLogin {
        fun accountLogin(params: Map<String, String>): Observable<PhoneLoginEntity>
    }

    class Model : GuestLogin, AccountLogin {
        override fun guestLogin(params: Map<String, String>) = request("guestLogin", params)

        override fun accountLogin(params: Map<String, String>) = request("accountLogin", params)

        /**
         * The error is thrown inside map, so it reaches onError just like a failed request.
         */
        private fun request(urlId: String, params: Map<String, String>): Observable<PhoneLoginEntity> =
            rxRequest<PhoneLoginEntity>(urlId, params)
                .map { it.takeIf { e -> e.account != null } ?: throw IllegalStateException("empty login answer") }
    }

    companion object {
        const val RET_ACCOUNT_ERROR = -101
        const val RET_SIGN_ERROR = -102
        const val RET_TOKEN_INVALID = -210
    }
}
