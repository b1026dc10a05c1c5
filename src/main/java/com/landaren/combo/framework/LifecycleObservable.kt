/*
 * Counts started activities. The first start from zero fires onForeground, and the stop that
 * brings the count back to zero fires onBackground; callbacks are called from a copy outside the
 * lock.
 */
package com.landaren.combo.framework

/**
 * Tells observers when the app goes to the background (no started activity left) and comes back.
 * Fed by LifecycleManager's activity callbacks.
 */
object LifecycleObservable {

    interface ApplicationLifecycleCallback {
        fun onBackground()
        fun onForeground()
    }

    private val callbacks = mutableListOf<ApplicationLifecycleCallback>()
    private var started = 0

    fun registerApplicationObserver(callback: ApplicationLifecycleCallback) {
        synchronized(callbacks) { callbacks.add(callback) }
    }

    internal fun onActivityStarted() {
        if (started++ == 0) synchronized(callbacks) { callbacks.toList() }.forEach { it.onForeground() }
    }

    internal fun onActivityStopped() {
        // The started > 0 check keeps an unmatched stop from driving the count negative; e.g. 1
        // start then 2 stops fires onBackground only once, and the count stays at 0.
        if (started > 0 && --started == 0) synchronized(callbacks) { callbacks.toList() }.forEach { it.onBackground() }
    }
}
