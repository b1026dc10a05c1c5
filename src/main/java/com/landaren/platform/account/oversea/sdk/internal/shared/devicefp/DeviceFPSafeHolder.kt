/*
 * Wraps the DeviceFpManager lookup, so any failure, including a missing class or a linkage error,
 * yields null instead of crashing.
 */
package com.landaren.platform.account.oversea.sdk.internal.shared.devicefp

import com.landaren.platform.sdk.devicefp.DeviceFpManager

/**
 * Hands out the device fingerprint SDK, or null when it can't be loaded, so that the SDK still
 * works without it.
 */
object DeviceFPSafeHolder {
    @JvmStatic
    fun getInstance(): DeviceFpManager? = try {
        DeviceFpManager.getInstance()
    } catch (e: Throwable) {
        null
    }
}
