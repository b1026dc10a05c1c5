/*
 * Wraps an account-ban callback as a function object that forwards the displayable message
 * unchanged.
 */
package com.landaren.platform.account.oversea.sdk.manager

internal class PasswordLoginAccountBanHandler(
    private val onNeedAccountBan: (String) -> Unit
) : (String) -> Unit {
    override fun invoke(displayableMsg: String) {
        onNeedAccountBan(displayableMsg)
    }
}
