/*
 * Provides Rx helpers that run upstream work on the io scheduler and deliver results on the main
 * looper through a Handler.
 */
package com.landaren.platform.account.oversea.sdk.internal.shared.extensions

import android.os.Handler
import android.os.Looper
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/**
 * Each task is posted to the main Handler, so emissions arrive on the main thread in order.
 */
private val mainThread by lazy { Schedulers.from { command -> mainHandler.post(command) } }

/**
 * Does the work on the io scheduler and delivers the results on the main thread.
 */
fun <T> Observable<T>.dispatchDefault(): Observable<T> =
    subscribeOn(Schedulers.io()).observeOn(mainThread)

/**
 * Both callbacks are required, so an error always reaches the caller rather than RxJava's global
 * handler.
 */
fun <T> Observable<T>.subscribeNext(onNext: (T) -> Unit, onError: (Throwable) -> Unit): Disposable =
    subscribe({ onNext(it) }, { onError(it) })
