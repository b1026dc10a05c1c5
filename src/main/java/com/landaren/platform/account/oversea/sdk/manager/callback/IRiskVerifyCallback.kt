/*
 * ThirdPartySignInManager maps onSuccess to resuming the login, and maps both onFailure and
 * onClose to ending it unverified.
 */
package com.landaren.platform.account.oversea.sdk.manager.callback

import com.landaren.platform.account.oversea.sdk.domain.model.AccountException

/**
 * Result of a captcha or risk verification page. After onSuccess the interrupted request can be
 * sent again.
 */
interface IRiskVerifyCallback {
    fun onSuccess()

    fun onFailure(exception: AccountException)

    fun onClose(code: Int) {}
}
