/*
 * Reads the default Locale's country on each access.
 */
package com.dalvivex.sdk.platform.common.utils

import java.util.Locale

/** The country of the device, as its locale gives it. */
object CountryUtils {
    @JvmStatic
    val country: String
        get() = Locale.getDefault().country
}
