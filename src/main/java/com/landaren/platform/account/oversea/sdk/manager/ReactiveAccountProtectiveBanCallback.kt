/*
 * Function1 wrapper around onNeedProtectiveBan; it sends no report and builds no AccountException,
 * so the caller decides how to show the ban.
 */
package com.landaren.platform.account.oversea.sdk.manager

/**
 * Forwards the displayable protective-ban message unchanged to onNeedProtectiveBan.
 */
internal class ReactiveAccountProtectiveBanCallback(
    private val onNeedProtectiveBan: (loginAccountBannedMessage: String) -> Unit
) : Function1<String, Unit> {
    override fun invoke(displayableMsg: String) {
        onNeedProtectiveBan(displayableMsg)
    }
}
