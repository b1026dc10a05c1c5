/*
 * Logs each message at info level under the API module with a fixed path, so fingerprint logs can
 * be told apart from other SDK logs.
 */
package com.landaren.platform.account.oversea.sdk

import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import com.landaren.platform.sdk.devicefp.DeviceFpLogger

/**
 * Forwards the device fingerprint SDK's logs to the SDK log.
 */
class InitDeviceFpLogger : DeviceFpLogger {
    override fun log(msg: String) {
        LogUtils.i(msg, path = "porteOSNonUI/deviceFp/log", module = Module.API)
    }
}
