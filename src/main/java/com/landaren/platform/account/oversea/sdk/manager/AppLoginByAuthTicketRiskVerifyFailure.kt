/*
 * Reports that risk verification ended in failure for the given login type code; onFailure is not
 * called.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.internal.report.ReportUtils

internal class AppLoginByAuthTicketRiskVerifyFailure(
    private val loginTypeCode: Int
) : () -> Unit {

    override fun invoke() {
        ReportUtils.reportOtherLoginRiskVerifyEndFailure(loginTypeCode)
    }
}
