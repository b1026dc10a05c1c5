/*
 * Converts a sign-in request error to an account exception, reports its code, then forwards it to
 * the optional callback.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.domain.model.toAccountNetException
import com.landaren.platform.account.oversea.sdk.internal.report.ReportUtils
import com.landaren.platform.account.oversea.sdk.manager.callback.ISignInCallback

/** The older password sign-in request failed (network, parse): reported, then passed on. */
internal class LoginByPasswordFailureCallback(
    private val callback: ISignInCallback?
) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        val exception = throwable.toAccountNetException()
        // Reported before forwarding, and even when callback is null, so every failure is counted.
        ReportUtils.reportSignInEndFailure(exception.code)
        callback?.onFailure(exception)
    }
}
