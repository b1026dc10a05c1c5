/*
 * Bridges ComboNetClient's callback into RxJava through an AsyncSubject. The request is sent only
 * on subscription, and the callback either completes the subject with the one entity or fails it.
 */
package com.dalvivex.sdk.platform.common.http

import com.dalvivex.sdk.platform.config.SdkConfig
import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.common.ComboResponseCallback
import rx.Observable
import rx.subjects.AsyncSubject

/**
 * Posts [body] to the game server's [urlId] in the game's language and emits the answer's data as [T]; a failed
 * answer is the error.
 * The callback is made here, outside any lambda, so that its generic type names [T] for ComboNetClient.
 */
inline fun <reified T> rxRequest(urlId: String, body: Map<String, String>): Observable<T> {
    // AsyncSubject holds the last value until completion and replays the outcome, so an answer
    // that arrives before the subscriber attaches is not lost.
    val answer = AsyncSubject.create<T>()
    val callback = object : ComboResponseCallback<T> {
        override fun onFailure(code: Int, e: Throwable) = answer.onError(e)

        override fun onSuccess(entity: T?) {
            if (entity == null) {
                answer.onError(IllegalStateException("$urlId answered no data"))
            } else {
                answer.onNext(entity)
                answer.onCompleted()
            }
        }
    }
    // defer moves the enqueue from the rxRequest call to the moment of subscription.
    return Observable.defer {
        ComboNetClient.defaultInstance().requestWithUrlId(urlId)
            .withRequestConfig { it.post(body).header("X-Rpc-Language", SdkConfig.getInstance().lang) }
            .enqueue(callback)
        answer
    }
}
