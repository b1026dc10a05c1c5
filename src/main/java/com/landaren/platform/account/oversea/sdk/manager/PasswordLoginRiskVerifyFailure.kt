/*
 * Failure continuation handed to the host's risk-verify handler. It logs the failure and records
 * three reports but calls nothing on the caller, so from the caller's view a failed verification
 * ends the login flow silently.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.internal.report.ReportUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module

/**
 * This is the failure continuation for risk verification. It only logs and reports, so the login
 * caller gets no callback from this path.
 */
internal class PasswordLoginRiskVerifyFailure(
    private val loginType: LoginType,
) : () -> Unit {
    override fun invoke() {
        LogUtils.i(
            tag = "LoginManager",
            path = "porteOSNonUI/signIn/riskVerify",
            module = Module.API,
            msg = "appLoginByPassword, onNeedRiskVerifyResponse, RiskVerifyFailure"
        )
        // The order matches the success path: outcome, then close, then the sign-in end event.
        ReportUtils.reportRiskVerifyFailure(loginType.toRiskVerifyActionType().rawType)
        // The action type is recomputed from loginType for each report, so both reports carry the
        // same raw type.
        ReportUtils.reportRiskVerifyClose(loginType.toRiskVerifyActionType().rawType)
        ReportUtils.reportSignInRiskVerifyEndFailure()
    }
}
