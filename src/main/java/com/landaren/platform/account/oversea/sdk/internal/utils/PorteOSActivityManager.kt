/*
 * Holds one weak activity reference for code that needs a UI context, such as toasts and captcha
 * screens.
 */
package com.landaren.platform.account.oversea.sdk.internal.utils

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * The last resumed activity, held weakly so a finished activity can be collected.
 */
object PorteOSActivityManager {
    private var activityRef: WeakReference<Activity>? = null

    var currentActivity: Activity?
        get() = activityRef?.get()
        set(value) {
            // Setting null clears the reference. The getter returns null once the activity has
            // been collected.
            activityRef = value?.let { WeakReference(it) }
        }
}
