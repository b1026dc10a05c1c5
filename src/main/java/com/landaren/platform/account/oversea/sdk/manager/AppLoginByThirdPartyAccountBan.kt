/*
 * A function object that can be passed wherever a (String) -> Unit is expected. It hands each ban
 * message to the captured onNeedAccountBan.
 */
package com.landaren.platform.account.oversea.sdk.manager

/**
 * Forwards the server's displayable ban message unchanged to onNeedAccountBan.
 */
internal class AppLoginByThirdPartyAccountBan(
    private val onNeedAccountBan: (loginAccountBannedMessage: String) -> Unit
) : Function1<String, Unit> {
    override fun invoke(displayableMsg: String) {
        onNeedAccountBan(displayableMsg)
    }
}
