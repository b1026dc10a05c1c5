/*
 * A function object that can be passed where an (AccountException) -> Unit is needed. It calls the
 * captured onFailure with each exception it receives.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.domain.model.AccountException

/**
 * Forwards request errors unchanged to the caller's onFailure.
 */
internal class AppLoginByThirdPartyFailureCallback(
    private val onFailure: (AccountException) -> Unit,
    ) : (AccountException) -> Unit {

    override fun invoke(exception: AccountException) {
        onFailure.invoke(exception)
    }

}
