/*
 * Function0 used as the real-name end-failure hook; calling it only sends the Vietnam real-name
 * end-failure report for the given raw type.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.internal.report.ReportUtils

/**
 * A failed real name check is only reported; reactivation is neither retried nor failed here.
 */
internal class ReactiveAccountRealNameFailureCallback(
    private val riskVerifyRawType: Int
) : Function0<Unit> {
    override fun invoke() {
        ReportUtils.reportReactivateVNRealnameEndFailure(riskVerifyRawType)
    }
}
