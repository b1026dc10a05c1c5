package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.domain.model.AccountException

/**
 * Forwards request errors unchanged to the caller's onFailure.
 */
internal class LoginManagerAppLoginByThirdParty2(
    private val onFailure: (AccountException) -> Unit,
    ) : (AccountException) -> Unit {

    override fun invoke(it: AccountException) {
        onFailure.invoke(it)
    }

}
