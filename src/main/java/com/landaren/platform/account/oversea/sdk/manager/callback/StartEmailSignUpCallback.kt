/*
 * Success carries only the masked email string, not an account.
 */
package com.landaren.platform.account.oversea.sdk.manager.callback

import com.landaren.platform.account.oversea.sdk.domain.model.AccountException

interface StartEmailSignUpCallback {
    fun onSuccess(maskedEmail: String)

    fun onFailure(exception: AccountException)
}
