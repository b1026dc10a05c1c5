/*
 * Holds the sending app's id and name as mutable fields, and copy overwrites both in place from
 * another instance.
 */
package com.landaren.platform.account.oversea.sdk.internal.report.data.entity

/**
 * The application that sends the tracking events.
 */
class InfoEntity(
    var applicationId: String = "",
    var applicationName: String = ""
) {
    fun copy(info: InfoEntity) {
        applicationId = info.applicationId
        applicationName = info.applicationName
    }
}
