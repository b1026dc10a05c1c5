/*
 * Failure continuation for the GeeTest risk check. It logs the failure's display message, reports
 * the risk-verify end failure, then passes the same exception to the caller's onFailure, ending
 * the login attempt without a retry.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.internal.report.ReportUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module

/**
 * This is the Aigis check's failure path. Unlike the risk-verify failure continuation, it forwards
 * the exception to the caller's onFailure.
 */
internal class PasswordLoginGeeTestVerifyFailure(
    private val onFailure: (AccountException) -> Unit,
) : (AccountException) -> Unit {
    override fun invoke(exception: AccountException) {
        LogUtils.i(
            tag = "LoginManager",
            path = "porteOSNonUI/signIn/riskyVerifyAigis",
            module = Module.API,
            msg = "appLoginByPassword, onNeedRiskVerifyAigisResponse, GeeTestManager startCheckAigis onFailure ${exception.displayMsg}"
        )
        // The end event is reported before forwarding, so it is recorded even if onFailure throws.
        ReportUtils.reportSignInRiskVerifyEndFailure()
        // The exception object is forwarded as received, with no code mapping or wrapping.
        onFailure(exception)
    }
}
