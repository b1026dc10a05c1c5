/*
 * Turns a failed older-style reactivation request into an AccountNetException, reports the end of
 * the reactivation as failed with that exception's code, and then hands the exception to the
 * optional callback.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.RiskVerifyActionType
import com.landaren.platform.account.oversea.sdk.domain.model.toAccountNetException
import com.landaren.platform.account.oversea.sdk.internal.report.ReportUtils
import com.landaren.platform.account.oversea.sdk.manager.callback.IReactivateCallback

/** The older reactivation request failed (network, parse): reported, then passed on. */
internal class ReactivateAccountFailureCallback(
    private val callback: IReactivateCallback?,
    private val riskVerifyActionType: RiskVerifyActionType
) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        val exception = throwable.toAccountNetException()
        // The report comes first, so it is sent even when no callback is given.
        ReportUtils.reportReactivateEndFailure(riskVerifyActionType.rawType, exception.code)
        callback?.onFailure(exception)
    }
}
