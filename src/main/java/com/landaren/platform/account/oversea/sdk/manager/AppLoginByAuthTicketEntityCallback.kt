/*
 * Adapts the function type that receives a parsed auth-ticket login response to
 * LoginManager.handleAppLoginByAuthTicketEntity, passing the entity with the stored login type and
 * handlers.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.data.remote.entity.AppLoginByAuthTicketEntity
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException

internal class AppLoginByAuthTicketEntityCallback(
    private val loginType: LoginType,
    private val onNeedReactive: (resurrectionTicket: String) -> Unit,
    private val onNeedBindEmail: (bindEmailTicket: String) -> Unit,
    private val onFailure: (exception: AccountException) -> Unit,
    private val onSuccess: (account: Account) -> Unit
) : (AppLoginByAuthTicketEntity) -> Unit {

    override fun invoke(entity: AppLoginByAuthTicketEntity) {
        // Only the reactivation, bind-email, failure and success handlers are passed; no captcha,
        // risk, ban or real-name handler is carried here.
        LoginManager.handleAppLoginByAuthTicketEntity(
            loginType,
            entity,
            onNeedReactive,
            onNeedBindEmail,
            onFailure,
            onSuccess
        )
    }
}
