/*
 * Registers one ActivityLifecycleCallbacks on the Application and spreads its events. Started and
 * stopped feed LifecycleObservable's foreground count. Resumed and destroyed first tell
 * ComboApplication the activity's state (true, then false), then reach every registered observer.
 * Paused reaches the observers only. Nothing flows until attach is called, and each further call
 * registers another callback, so every event would then arrive once per call.
 */
package com.landaren.combo.framework

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.torvinor.openapi.ComboApplication

/** Activity lifecycle hub: one callback on the Application, fanned out to the modules' observers. */
object LifecycleManager {

    /** What a module observes of the host's activities. */
    interface IActivityObserver {
        fun onActivityResumed(activity: Activity) {}
        fun onActivityPaused(activity: Activity) {}
        fun onActivityDestroyed(activity: Activity) {}
    }

    private val observers = mutableListOf<IActivityObserver>()

    fun registerActivityObserver(observer: IActivityObserver) {
        // Duplicates are ignored, so an observer registered twice is still called once per event.
        synchronized(observers) { if (!observers.contains(observer)) observers.add(observer) }
    }

    /**
     * Copies the list under the lock and calls observers outside it, so an observer may register
     * another during a callback without deadlock or concurrent-modification errors.
     */
    private fun each(block: (IActivityObserver) -> Unit) =
        synchronized(observers) { observers.toList() }.forEach(block)

    fun attach(app: Application) {
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

            override fun onActivityStarted(activity: Activity) = LifecycleObservable.onActivityStarted()

            override fun onActivityResumed(activity: Activity) {
                ComboApplication.onActivityState(activity, true)
                each { it.onActivityResumed(activity) }
            }

            override fun onActivityPaused(activity: Activity) = each { it.onActivityPaused(activity) }

            override fun onActivityStopped(activity: Activity) = LifecycleObservable.onActivityStopped()

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {
                ComboApplication.onActivityState(activity, false)
                each { it.onActivityDestroyed(activity) }
            }
        })
    }
}
