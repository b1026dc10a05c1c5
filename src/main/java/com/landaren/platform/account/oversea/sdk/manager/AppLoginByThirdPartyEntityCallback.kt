/*
 * Wraps the success step of a third-party login as a function object. It captures the login type,
 * the token, the sign-in time and the follow-up callbacks given at construction. When an
 * AppLoginByThirdPartyEntity arrives, it passes all of them, with the entity, to
 * LoginManager.handleAppLoginByThirdPartyEntity.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.data.remote.entity.AppLoginByThirdPartyEntity
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException

/**
 * Success path of third-party login. It passes the response entity and the original token and
 * sign-in time to the shared handler.
 */
internal class AppLoginByThirdPartyEntityCallback(
    private val loginType: LoginType,
    private val thirdPartyToken: String,
    private val thirdPartySignInTime: Long,
    private val onNeedReactive: (String) -> Unit,
    private val onNeedBindEmail: (Account, String, Boolean) -> Unit,
    private val onNeedBindThirdParty: (String) -> Unit,
    private val onFailure: (AccountException) -> Unit,
    private val onSuccess: (Account, Boolean) -> Unit,
    ) : (AppLoginByThirdPartyEntity) -> Unit {

    /**
     * Nothing is cached between calls, so each response gets its own handler call with the same
     * captured values.
     */
    override fun invoke(entity: AppLoginByThirdPartyEntity) {
        // The arguments are positional, so their order must match the handler's parameter order
        // exactly.
        LoginManager.handleAppLoginByThirdPartyEntity(
            loginType,
            thirdPartyToken,
            thirdPartySignInTime,
            entity,
            onNeedReactive,
            onNeedBindEmail,
            onNeedBindThirdParty,
            onFailure,
            onSuccess
        )
    }

}
