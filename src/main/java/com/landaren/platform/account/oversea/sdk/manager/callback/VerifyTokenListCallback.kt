/*
 * Gets the result of checking several tokens in one call; a token rejected by verification lands
 * in invalidTokens, not in onFailure.
 */
package com.landaren.platform.account.oversea.sdk.manager.callback

import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.domain.model.Token

/**
 * [validTokens] passed verification, [invalidTokens] did not. onFailure is for a verification that
 * could not run at all.
 */
interface VerifyTokenListCallback {
    fun onSuccess(validTokens: List<Token>, invalidTokens: List<Token>)

    fun onFailure(exception: AccountException)
}
