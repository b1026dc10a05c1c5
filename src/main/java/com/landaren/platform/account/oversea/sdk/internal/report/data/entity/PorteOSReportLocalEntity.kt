/*
 * Carries an event's id, name and body from ReportUtils onward, and isNotEmpty checks that the
 * event is complete.
 */
package com.landaren.platform.account.oversea.sdk.internal.report.data.entity

/**
 * A tracking event as ReportUtils builds it, before ReportHandler adds the device, user and
 * version info.
 */
class PorteOSReportLocalEntity(
    val eventId: Int,
    val eventName: String,
    val cBody: ReportCBody?
) {
    /**
     * Only an event with a positive id, a non-empty name and a body passes. For example, id 0 or a
     * null cBody fails.
     */
    fun isNotEmpty(): Boolean = eventId > 0 && eventName.isNotEmpty() && cBody != null
}

/**
 * The event's own content. [stage] is the step of the flow, [result] 1 start, 2 success,
 * 3 failure, 4 close; [type] the login or risk-verify type; [extra] the host's extended params.
 */
class ReportCBody(
    val stage: Int,
    val result: Int,
    val type: Int? = null,
    val errorType: Int? = null,
    val vendor: String? = null,
    val version: String? = null,
    val lifecycleId: String = "",
    val extra: Map<String, String>? = null
)
