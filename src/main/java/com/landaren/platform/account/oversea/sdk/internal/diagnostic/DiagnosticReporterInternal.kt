/*
 * Central sink for diagnostic log entries. Each entry is enriched with account, device, SDK and
 * app fields, then either dropped or forwarded to an optional delegate, depending on the current
 * config. init installs the delegate and starts config refresh, and each refreshed config is
 * passed on through onConfigUpdate. wrap builds an entry from a message and module, while the
 * network interceptor calls enqueueLog directly.
 */
package com.landaren.platform.account.oversea.sdk.internal.diagnostic

import com.landaren.platform.account.oversea.sdk.PorteOSConst
import com.landaren.platform.account.oversea.sdk.PorteOSInfo
import com.landaren.platform.account.oversea.sdk.manager.ABTestManager
import com.landaren.platform.account.oversea.sdk.manager.AccountManager

object DiagnosticReporterInternal : DiagnosticReporter {
    /**
     * Null until init runs; while it is null, entries and config updates are silently discarded.
     */
    private var reporterDelegate: DiagnosticReporter? = null
    internal var config: DiagnosticConfigHelper = DiagnosticConfigHelper()
    const val DEFAULT_DIAG_EMPTY_STRING = "-"

    fun init(delegate: DiagnosticReporter?) {
        config = DiagnosticConfigHelper()
        reporterDelegate = delegate
        // The delegate gets the current config at once, before any refresh completes, and again
        // after every refresh callback.
        onConfigUpdate(config.currentConfig)
        // 主动轮询配置
        config.refresh {
            onConfigUpdate(config.currentConfig)
        }
    }

    fun wrap(
        path: String?,
        msg: String,
        level: String,
        invocation: String,
        module: String
    ) {
        enqueueLog(
            mapOf(
                "path" to "$module/${path ?: DEFAULT_DIAG_EMPTY_STRING}",
                "msg" to msg,
                "log_level" to level,
                "function" to invocation,
                "module" to module
            )
        )
    }

    override fun onConfigUpdate(config: DiagnosticConfig) {
        reporterDelegate?.onConfigUpdate(config)
    }

    override fun enqueueLog(log: Map<String, Any?>) {
        val finalLog = log.toMutableMap()
        val account = AccountManager.getCurrentAccountInMemory()
        val config = config.currentConfig
        // 统一附加的参数，添加自行重写
        finalLog["aid"] = account?.aid ?: DEFAULT_DIAG_EMPTY_STRING
        finalLog["mid"] = account?.mid ?: DEFAULT_DIAG_EMPTY_STRING
        finalLog["device_fp"] = PorteOSInfo.deviceFP
        finalLog["device_id"] = PorteOSInfo.deviceID
        finalLog["source_device_id"] = PorteOSInfo.sourceDeviceId.ifEmpty { DEFAULT_DIAG_EMPTY_STRING }
        finalLog["device_name"] = PorteOSInfo.deviceName
        finalLog["device_model"] = PorteOSInfo.deviceModel
        finalLog["sdk_version"] = PorteOSConst.SDK_VERSION
        finalLog["sdk_env"] = PorteOSInfo.env.toInt()
        finalLog["passport_app_id"] = PorteOSInfo.appId
        finalLog["app_version"] = PorteOSInfo.appVersion
        finalLog["client_type"] = "android"
        finalLog["sys_version"] = PorteOSInfo.deviceOs
        finalLog["isUiV2"] = ABTestManager.isUiV2Enable ?: false

        if (!config.enabled) {
            return
        }

        // Entries without a String path are never forwarded. The path is read from the caller's
        // map, not the enriched copy.
        val path = log["path"] as? String ?: return
        config.disabledPaths.forEach { filter ->
            if (filter.endsWith("*") && path.startsWith(filter.dropLast(1))) {
                // filter path *
                return
            }
            if (path == filter) {
                // full path
                return
            }
        }
        reporterDelegate?.enqueueLog(finalLog.toMap())
    }
}
