/*
 * Checks the body of the remote sign-out answer and signals the optional InternalSignOutCallback
 * with either success or an AccountApiException.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.data.remote.entity.common.CommonResponse
import com.landaren.platform.account.oversea.sdk.domain.model.AccountApiException
import retrofit2.Response

/** Answer of the remote sign-out: a success retcode lets the local sign-out follow. */
internal class RemoteSignOutSuccessCallback(
    private val callback: SignInManager.InternalSignOutCallback?
) : (Response<CommonResponse<Any>>) -> Unit {
    override fun invoke(response: Response<CommonResponse<Any>>) {
        val body = response.body()
        if (body?.isSuccess() == true) {
            callback?.onSuccess()
        } else {
            // A null body counts as a failure, and the code then falls back to the HTTP status;
            // for example, an empty 500 answer fails with code 500 and a null message.
            callback?.onFailure(AccountApiException(body?.retCode ?: response.code(), "signOut", body?.message))
        }
    }
}
