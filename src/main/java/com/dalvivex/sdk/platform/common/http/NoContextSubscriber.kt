/*
 * Adapts the RxJava Subscriber to two hooks with no UI; by default an error is dropped and
 * completion does nothing.
 */
package com.dalvivex.sdk.platform.common.http

import rx.Subscriber

/** A subscriber that needs no page: each value goes to [call], an error to [handleOnError]. */
abstract class NoContextSubscriber<T> : Subscriber<T>() {
    abstract fun call(t: T)

    open fun handleOnError(throwable: Throwable?) {}

    override fun onNext(t: T) = call(t)

    override fun onError(e: Throwable?) = handleOnError(e)

    override fun onCompleted() {}
}
