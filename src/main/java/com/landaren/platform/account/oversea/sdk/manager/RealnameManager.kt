/*
 * Opens the Vietnam real-name page for an action ticket in the web view container the host
 * registered in PorteOSInfo. The page's three outcomes are reduced to two lambdas: success, or
 * failure with an AccountException.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.PorteOSInfo
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.domain.model.AccountSystemException
import com.landaren.platform.account.oversea.sdk.manager.callback.IVNRealnameCallback

/**
 * Vietnam real-name verification: the real-name page of the action ticket opens in the host's web
 * view container given at init; the page reports to the server, so the retried request passes.
 */
object RealnameManager {

    fun startVietnamRealName(
        actionTicket: String,
        onSuccess: () -> Unit,
        onFailure: (AccountException) -> Unit
    ) {
        val container = PorteOSInfo.vnRealnameWebViewContainer
        // Without a container the flow fails at once with -20003 instead of waiting for a page
        // that cannot open.
        if (container == null) {
            onFailure(AccountSystemException(-20003, "no VN real-name web view container was given at init"))
            return
        }
        container.showVNRealnameWeb(actionTicket, object : IVNRealnameCallback {
            override fun onSuccess() = onSuccess.invoke()

            override fun onFailure(exception: AccountException) = onFailure.invoke(exception)

            // Closing the page counts as a failure, with the close code used as the exception
            // code.
            override fun onClose(code: Int) = onFailure.invoke(AccountSystemException(code, "VN real-name page closed"))
        })
    }
}
