/*
 * Reports a failed end of the Vietnamese real-name step for the given login type code, and does
 * nothing else.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.internal.report.ReportUtils

internal class AuthTicketVnRealNameFailure(private val loginTypeCode: Int) : () -> Unit {
    override fun invoke() {
        ReportUtils.reportOtherLoginVNRealnameEndFailure(loginTypeCode)
    }
}
