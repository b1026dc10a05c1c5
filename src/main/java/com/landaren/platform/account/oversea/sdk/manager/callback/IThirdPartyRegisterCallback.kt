/*
 * ThirdPartySignInManager.registerByThirdParty reports here: the new account, or -20003, a
 * strong-password code or a request error.
 */
package com.landaren.platform.account.oversea.sdk.manager.callback

import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException

interface IThirdPartyRegisterCallback {
    fun onSuccess(account: Account)

    fun onFailure(exception: AccountException)
}
