/*
 * Adds no log line, report or state of its own beyond the wrapped handler.
 */
package com.landaren.platform.account.oversea.sdk.manager

/**
 * Forwards the protective-ban message unchanged to the caller's handler.
 */
internal class PasswordLoginProtectiveBanHandler(
    private val onNeedProtectiveBan: (String) -> Unit,
    ) : (String) -> Unit{

    override fun invoke(displayableMsg: String) {
        onNeedProtectiveBan.invoke(displayableMsg)
    }

}
