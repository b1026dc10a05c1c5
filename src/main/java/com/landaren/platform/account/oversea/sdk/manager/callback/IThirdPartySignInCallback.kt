/*
 * ThirdPartySignInManager.appLoginByThirdParty reports here. isNewRegister passes on
 * LoginManager's isRegister flag, and onClose, empty by default, gets the risk page's close code.
 */
package com.landaren.platform.account.oversea.sdk.manager.callback

import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException

interface IThirdPartySignInCallback {
    fun onSuccess(account: Account, isNewRegister: Boolean)

    fun onFailure(exception: AccountException)

    fun onNeedBindEmail(account: Account, bindEmailTicket: String, isNewRegister: Boolean)

    fun onClose(code: Int) {}
}
