/*
 * The host implements this contract to receive each config change and each diagnostic log as a
 * field map.
 */
package com.landaren.platform.account.oversea.sdk.internal.diagnostic

/**
 * Implemented by the host to receive the SDK's diagnostic logs.
 */
interface DiagnosticReporter {
    fun onConfigUpdate(config: DiagnosticConfig)

    fun enqueueLog(log: Map<String, Any?>)
}
