/*
 * Contract of the pages SdkActivity builds by reflection: creation receives the host activity,
 * while back and destroy are optional to override.
 */
package com.dalvivex.sdk.platform

import android.os.Bundle

/** A page of the SDK, hosted by SdkActivity (named by its "model" extra); it needs a no-arg constructor. */
interface SdkPage {
    fun onCreate(activity: SdkActivity, savedInstanceState: Bundle?)

    /** True when the page handled back itself. */
    fun onBackPressed(): Boolean = false

    fun onDestroy() {}
}
