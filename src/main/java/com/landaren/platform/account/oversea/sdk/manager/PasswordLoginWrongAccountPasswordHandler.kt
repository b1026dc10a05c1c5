/*
 * Wraps the caller's handler for a wrong account or password as a (String) -> Unit, so each such
 * password-login answer first leaves an API-module log entry under the tag LoginManager.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module

internal class PasswordLoginWrongAccountPasswordHandler(
    private val onWrongAccountPassword: (String) -> Unit,
    ) : (String) -> Unit {

    override fun invoke(displayableMsg: String) {
        // The message is logged under its own path before the caller sees it.
        LogUtils.i(
            "appLoginByPassword, onWrongAccountPasswordResponse," +
                " displayableMsg: $displayableMsg", tag = "LoginManager", path = "porteOSNonUI/signIn/wrongAccountPassword",
            module = Module.API
        )
        // The handler receives exactly the string that was just logged, with nothing added or
        // trimmed.
        onWrongAccountPassword.invoke(displayableMsg)
    }

}
