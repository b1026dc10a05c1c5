package com.dalvivex.sdk.platform.common.http

import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.common.ComboResponseCallback
import rx.Observable

/** Posts [body] to the game server's [urlId] and emits the answer's data as [T]; a failed answer is the error. */
inline fun <reified T> rxRequest(urlId: String, body: Map<String, String>): Observable<T> =
    Observable.create { subscriber ->
        ComboNetClient.defaultInstance().requestWithUrlId(urlId)
            .withRequestConfig { it.post(body) }
            .enqueue(object : ComboResponseCallback<T> {
                override fun onFailure(code: Int, e: Throwable) = subscriber.onError(e)

                override fun onSuccess(entity: T?) {
                    if (entity == null) {
                        subscriber.onError(IllegalStateException("$urlId answered no data"))
                    } else {
                        subscriber.onNext(entity)
                        subscriber.onCompleted()
                    }
                }
            })
    }
