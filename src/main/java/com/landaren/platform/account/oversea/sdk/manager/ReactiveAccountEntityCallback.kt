/*
 * Holds the login type, the optional third-party token and the sign-in time captured when the
 * reactivation started. When a reactivation entity arrives, it hands all of them to
 * LoginManager.handleReactiveAccountEntity together with the caller's success and failure
 * handlers. It keeps no state beyond these constructor values, so every entity it receives is
 * handled with the same sign-in values.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.data.remote.entity.ReactivateAccountEntity
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException

/**
 * Bridges a reactivation response into LoginManager.handleReactiveAccountEntity, together with the
 * third-party token and sign-in time captured when this callback was built.
 */
internal class ReactiveAccountEntityCallback(
    private val loginType: LoginType,
    private val thirdPartyToken: String?,
    private val thirdPartySignInTime: Long?,
    private val onSuccess: (account: Account) -> Unit,
    private val onFailure: (exception: AccountException) -> Unit
) : Function1<ReactivateAccountEntity, Unit> {
    override fun invoke(entity: ReactivateAccountEntity) {
        // Token and sign-in time may be null and are passed through unchecked.
        LoginManager.handleReactiveAccountEntity(entity,
                                    loginType,
                                    thirdPartyToken,
                                    thirdPartySignInTime,
                                    onSuccess,
                                    onFailure)
    }
}
