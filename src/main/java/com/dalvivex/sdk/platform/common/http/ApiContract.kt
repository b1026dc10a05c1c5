package com.dalvivex.sdk.platform.common.http

import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.PhoneLoginEntity
import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.common.ComboResponseCallback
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

        private fun request(urlId: String, params: Map<String, String>): Observable<PhoneLoginEntity> =
            Observable.unsafeCreate { subscriber ->
                ComboNetClient.defaultInstance().requestWithUrlId(urlId)
                    .withRequestConfig { it.post(params).header("X-Rpc-Language", SdkConfig.getInstance().lang ?: "") }
                    .enqueue(object : ComboResponseCallback<PhoneLoginEntity> {
                        override fun onFailure(code: Int, e: Throwable) {
                            subscriber.onError(e)
                        }

                        override fun onSuccess(entity: PhoneLoginEntity?) {
                            if (entity?.account == null) {
                                subscriber.onError(IllegalStateException("empty login answer"))
                            } else {
                                subscriber.onNext(entity)
                                subscriber.onCompleted()
                            }
                        }
                    })
            }
    }

    companion object {
        const val RET_ACCOUNT_ERROR = -101
        const val RET_SIGN_ERROR = -102
        const val RET_TOKEN_INVALID = -210
    }
}
