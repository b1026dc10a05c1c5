/*
 * Relays the framework's activity lifecycle to the named web views: resume and pause reach only
 * the views made on that activity, and destroying an activity closes its views.
 */
package com.landaRen.sdk

import android.app.Activity
import com.landaRen.sdk.webview.MiHoYoWebview
import com.landaren.combo.framework.LifecycleManager

/** Follows the host activities for the named web views: pause, resume, and close on destroy. */
object ActivityObserver : LifecycleManager.IActivityObserver {
    override fun onActivityResumed(activity: Activity) = MiHoYoWebview.onActivityResumed(activity)

    override fun onActivityPaused(activity: Activity) = MiHoYoWebview.onActivityPaused(activity)

    override fun onActivityDestroyed(activity: Activity) = MiHoYoWebview.onActivityDestroyed(activity)
}
