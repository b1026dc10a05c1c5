/*
 * Wraps a protective-ban callback as a function object that passes the displayable message
 * straight through.
 */
package com.landaren.platform.account.oversea.sdk.manager

internal class AuthTicketProtectiveBanHandler(
    private val onNeedProtectiveBan: (String) -> Unit
) : (String) -> Unit {
    override fun invoke(displayableMsg: String) {
        onNeedProtectiveBan(displayableMsg)
    }
}
