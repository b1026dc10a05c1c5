/*
 * A failure also hands back the token, so a caller checking many tokens can tell which one failed.
 */
package com.landaren.platform.account.oversea.sdk.manager.callback

import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.domain.model.Token

interface VerifyTokenCallback {
    fun onSuccess(token: Token)

    fun onFailure(token: Token, exception: AccountException)
}
