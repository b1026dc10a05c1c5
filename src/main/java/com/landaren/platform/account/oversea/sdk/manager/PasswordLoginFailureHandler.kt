/*
 * Logs a password-login failure with its display message under the API module, then passes the
 * same exception to onFailure.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module

internal class PasswordLoginFailureHandler(
    private val onFailure: (AccountException) -> Unit
) : (AccountException) -> Unit {
    override fun invoke(exception: AccountException) {
        LogUtils.i(
            "appLoginByPassword, onFailureResponse, displayMsg: ${exception.displayMsg}", null, "LoginManager",
            "porteOSNonUI/signIn/fail", Module.API
        )
        // The exception is forwarded unchanged, so the caller sees the same display message that
        // was logged.
        onFailure(exception)
    }
}
