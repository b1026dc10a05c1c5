/*
 * Holds compile-time constants: SDK and release version strings, the Android client type code and
 * a shared-preferences file name.
 */
package com.landaren.platform.account.oversea.sdk

object PorteOSConst {
    const val SDK_VERSION = "2.1.0"

    const val CLIENT_TYPE_ANDROID = 2

    const val RELEASE_VERSION = "2.34.0.7"

    const val SHARED_PREFERENCE_NAME = "mihoyo_plat_sdk_porte_os"
}
