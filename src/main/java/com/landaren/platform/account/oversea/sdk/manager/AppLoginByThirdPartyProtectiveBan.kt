/*
 * Wraps the caller's protective-ban handler as a one-string function and passes the message
 * through unchanged.
 */
package com.landaren.platform.account.oversea.sdk.manager

internal class AppLoginByThirdPartyProtectiveBan(
    private val onNeedProtectiveBan: (displayableMsg: String) -> Unit,
) : (String) -> Unit {
    override fun invoke(displayableMsg: String) {
        onNeedProtectiveBan(displayableMsg)
    }
}
