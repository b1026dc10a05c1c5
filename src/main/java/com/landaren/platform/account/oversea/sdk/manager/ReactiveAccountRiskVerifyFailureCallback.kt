/*
 * Function0 given to the host as the risk-verify end-failure hook; calling it sends the
 * end-failure report for the raw type and does nothing else.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.internal.report.ReportUtils

/**
 * This path only reports; the caller's onFailure is not invoked here.
 */
internal class ReactiveAccountRiskVerifyFailureCallback(
    private val riskVerifyRawType: Int
) : Function0<Unit> {
    override fun invoke() {
        ReportUtils.reportReactivateRiskVerifyEndFailure(riskVerifyRawType)
    }
}
