/*
 * Adds no log line, report or state; it only relays the message to the handler given at
 * construction.
 */
package com.landaren.platform.account.oversea.sdk.manager

/**
 * Forwards the set-password message unchanged to the caller's handler.
 */
internal class PasswordLoginSetPasswordHandler(
    private val onNeedSetPassword: (String) -> Unit,
    ): (String) -> Unit {

    override fun invoke(displayableMsg: String) {
        onNeedSetPassword.invoke(displayableMsg)
    }

}
