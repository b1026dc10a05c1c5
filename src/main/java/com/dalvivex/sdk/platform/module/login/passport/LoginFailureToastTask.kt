/*
 * Maps the account exception to toast text through ErrorCodeMapping and shows it with the
 * replaceable UI. Callers in these files call run directly instead of posting it.
 */
package com.dalvivex.sdk.platform.module.login.passport

import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.porteos.ErrorCodeMapping

/** Shows the toast for a failed passport login; exceptions with no mapped text show nothing. */
class LoginFailureToastTask(private val exception: AccountException) : Runnable {
    override fun run() {
        ErrorCodeMapping.exceptionToToastMessage(exception)?.let { ReplaceableUIManager.showToast(it) }
    }
}
