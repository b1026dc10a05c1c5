/*
 * Mutable classes with defaults that make up one uploaded event. The app identity sits at the top,
 * and the device, user, version and log sections sit under uploadContent.
 */
package com.landaren.platform.account.oversea.sdk.internal.report.data.entity

/**
 * One tracking event as it is stored (encrypted) and uploaded (as JSON).
 */
class ReportRemoteEntity {
    var eventTime: String = ""
    var applicationId: String = ""
    var applicationName: String = ""
    var msgId: String = ""
    /**
     * Null until filled, and everything specific to the event sits under it.
     */
    var uploadContent: UploadContent? = null
}

/**
 * Groups the sections of one event; every section starts null, and the event time is kept as a
 * string.
 */
class UploadContent {
    var eventTimeMs: String = ""
    var deviceInfo: DeviceInfo? = null
    var userInfo: UserInfo? = null
    var versionInfo: VersionInfo? = null
    var logInfo: LogInfo? = null
}

class DeviceInfo {
    var deviceId: String = ""
    var deviceFp: String = ""
    var deviceName: String = ""
    var deviceModel: String = ""
    var bundleId: String = ""
    var registerCPS: String = ""
    var ip: String = ""
    var cps: String = ""
    var isp: String = ""
    var sciX: Int = 0
    var sciY: Int = 0
    var systemInfo: String = ""
}

class UserInfo {
    var accountType: Int = 0
    var userId: Long = 0
    var accountId: String = ""
    var mid: String = ""
    var channelId: Int = 0
}

class VersionInfo {
    var clientVersion: String = ""
    var sdkVersion: String = ""
    var releaseVersion: String = ""
    var logVersion: String = ""
}

class LogInfo {
    var actionId: Int = 0
    var actionName: String = ""
    /**
     * Holds the same ReportCBody type that ReportUtils builds, so this section carries the stage,
     * result and host extras.
     */
    var cBody: ReportCBody? = null
    var logTime: String = ""
}
