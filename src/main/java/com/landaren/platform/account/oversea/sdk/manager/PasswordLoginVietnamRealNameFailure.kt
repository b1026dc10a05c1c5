/*
 * A stateless singleton, so one shared instance serves as the failure action for every real-name
 * request.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.internal.report.ReportUtils

/**
 * Only reports the failure; no login retry and no callback follows.
 */
internal object PasswordLoginVietnamRealNameFailure : () -> Unit {

    override fun invoke() {
        ReportUtils.reportSignInVNRealnameEndFailure()
    }

}
