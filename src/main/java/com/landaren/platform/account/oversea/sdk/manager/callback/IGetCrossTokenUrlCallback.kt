/*
 * An implementer needs only the code-and-message onFailure; by default the exception overload
 * forwards exception.code and exception.message to it.
 */
package com.landaren.platform.account.oversea.sdk.manager.callback

import com.landaren.platform.account.oversea.sdk.domain.model.AccountException

interface IGetCrossTokenUrlCallback {
    fun onSuccess(url: String)

    fun onFailure(errCode: Int, errMsg: String?)

    fun onFailure(exception: AccountException) {
        onFailure(exception.code, exception.message)
    }
}
