/*
 * Turns a local tracking event into the remote upload model and hands it off for storage and
 * sending. reportEvent takes one clock reading for both its seconds and milliseconds timestamps.
 * It builds a message id from the device id and a random UUID, then fills in device, user, version
 * and action details. The whole model is serialized to JSON, queued encrypted through
 * PersistenceWorker, and ReportWorker is started. setup should run first so that baseInfo supplies
 * the application id and name copied into every event.
 */
package com.landaren.platform.account.oversea.sdk.internal.report

import com.landaren.platform.account.oversea.sdk.PorteOSConst
import com.landaren.platform.account.oversea.sdk.PorteOSInfo
import com.landaren.platform.account.oversea.sdk.internal.report.data.entity.DeviceInfo
import com.landaren.platform.account.oversea.sdk.internal.report.data.entity.InfoEntity
import com.landaren.platform.account.oversea.sdk.internal.report.data.entity.LogInfo
import com.landaren.platform.account.oversea.sdk.internal.report.data.entity.PorteOSReportLocalEntity
import com.landaren.platform.account.oversea.sdk.internal.report.data.entity.ReportRemoteEntity
import com.landaren.platform.account.oversea.sdk.internal.report.data.entity.UploadContent
import com.landaren.platform.account.oversea.sdk.internal.report.data.entity.UserInfo
import com.landaren.platform.account.oversea.sdk.internal.report.data.entity.VersionInfo
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import com.landaren.platform.account.oversea.sdk.internal.shared.utils.DeviceUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.utils.GsonUtils
import com.landaren.platform.account.oversea.sdk.manager.AccountManager
import com.landaren.platform.account.oversea.sdk.manager.callback.IExtendedTrackingParamProvider
import java.util.UUID

object ReportHandler {
    /**
     * The reference never changes; setup calls copy on it with new info, and every event reads
     * applicationId and applicationName from it.
     */
    val baseInfo = InfoEntity()
    var extendedParamProvider: IExtendedTrackingParamProvider? = null
        private set

    fun setup(info: InfoEntity, provider: IExtendedTrackingParamProvider?) {
        baseInfo.copy(info)
        this.extendedParamProvider = provider
    }

    /**
     * PorteOS Report Event
     */
    fun reportEvent(localEntity: PorteOSReportLocalEntity) {
        // Events rejected by isNotEmpty are logged and are never stored or sent.
        if (!localEntity.isNotEmpty()) {
            LogUtils.i("report action error ,the params is empty", path = "report/handler/reportEvent", module = Module.API)
            return
        }
        // 上报模型
        val remoteEntity = ReportRemoteEntity()
        val now = System.currentTimeMillis()
        // eventTime and logTime are whole seconds from the same reading, while eventTimeMs keeps
        // milliseconds: a now of 12345 gives "12" for both second fields and "12345" for
        // eventTimeMs.
        remoteEntity.eventTime = (now / 1000).toString()
        remoteEntity.applicationId = baseInfo.applicationId
        remoteEntity.applicationName = baseInfo.applicationName
        // Combining the device id with a random UUID keeps message ids distinct per event, even
        // when two events share the same millisecond.
        remoteEntity.msgId = PorteOSInfo.deviceID + "_" + UUID.randomUUID()

        val uploadContent = UploadContent()
        uploadContent.eventTimeMs = now.toString()

        val deviceInfo = DeviceInfo()
        deviceInfo.deviceId = PorteOSInfo.deviceID
        deviceInfo.deviceFp = PorteOSInfo.deviceFP
        deviceInfo.deviceName = DeviceUtils.getDeviceName(PorteOSInfo.applicationContext)
        deviceInfo.deviceModel = DeviceUtils.getDeviceModel()
        deviceInfo.bundleId = PorteOSInfo.packageName
        // registerCPS, ip and cps are always sent as empty strings from here.
        deviceInfo.registerCPS = ""
        deviceInfo.ip = ""
        deviceInfo.cps = ""
        deviceInfo.isp = PorteOSInfo.isp
        deviceInfo.sciX = PorteOSInfo.sciX
        deviceInfo.sciY = PorteOSInfo.sciY
        deviceInfo.systemInfo = PorteOSInfo.deviceOs

        uploadContent.deviceInfo = deviceInfo

        val userInfo = UserInfo()
        // accountType, userId and channelId are always 0. Only accountId and mid come from the
        // current account, and both become empty strings when there is no current account.
        userInfo.accountType = 0
        userInfo.userId = 0
        userInfo.accountId = AccountManager.getCurrentAccount()?.aid ?: ""
        userInfo.mid = AccountManager.getCurrentAccount()?.mid ?: ""
        userInfo.channelId = 0 // 暂时没有

        uploadContent.userInfo = userInfo

        val versionInfo = VersionInfo()
        versionInfo.clientVersion = PorteOSInfo.appVersion
        versionInfo.sdkVersion = PorteOSConst.SDK_VERSION
        versionInfo.releaseVersion = PorteOSConst.RELEASE_VERSION
        versionInfo.logVersion = "1.0.0"

        uploadContent.versionInfo = versionInfo

        val logInfo = LogInfo()
        logInfo.actionId = localEntity.eventId
        logInfo.actionName = localEntity.eventName
        logInfo.cBody = localEntity.cBody
        logInfo.logTime = (now / 1000).toString()

        uploadContent.logInfo = logInfo

        remoteEntity.uploadContent = uploadContent

        // This JSON text is exactly what PersistenceWorker encrypts and queues for storage.
        val jsonString = GsonUtils.toString(remoteEntity)
        // 持久化存储
        PersistenceWorker.recordEvent(jsonString)
        // 延伸：客户端直发功能
        ReportWorker.start()

        // The verbose log includes the full serialized JSON alongside the event id, name and cBody
        // stage, result, type and lifecycleId.
        LogUtils.v(
            "TrackingLog: id=${localEntity.eventId}, name=${localEntity.eventName}, " +
                "stage=${localEntity.cBody?.stage}, result=${localEntity.cBody?.result}, " +
                "type=${localEntity.cBody?.type}, " +
                "jsonString=$jsonString, " +
                "lifecycleId=${localEntity.cBody?.lifecycleId}",
            path = "report/handler/logTracking",
            module = Module.API
        )
    }
}
