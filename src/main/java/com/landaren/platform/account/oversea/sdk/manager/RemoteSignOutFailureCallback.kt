/*
 * Converts a transport-level sign-out error into an AccountNetException for the optional
 * InternalSignOutCallback; when no callback is given, the error is dropped.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.domain.model.toAccountNetException

/** The remote sign-out request failed (network, parse); the local account stays. */
internal class RemoteSignOutFailureCallback(
    private val callback: SignInManager.InternalSignOutCallback?
) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        callback?.onFailure(throwable.toAccountNetException())
    }
}
