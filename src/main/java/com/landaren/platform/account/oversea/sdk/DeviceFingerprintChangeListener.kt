/*
 * Ignores empty or unchanged values. Otherwise it stores the new fingerprint first, then rebuilds
 * the common headers.
 */
package com.landaren.platform.account.oversea.sdk

import com.landaren.platform.sdk.devicefp.FingerprintChangeListener

/**
 * Keeps PorteOSInfo.deviceFP and the x-rpc-device_fp header in step with the fingerprint SDK.
 */
class DeviceFingerprintChangeListener : FingerprintChangeListener {
    override fun onFingerprintChanged(deviceFp: String) {
        if (deviceFp.isEmpty() || deviceFp == PorteOSInfo.deviceFP) return
        PorteOSInfo.deviceFP = deviceFp
        PorteOSInfo.updateCommonHeader()
    }
}
