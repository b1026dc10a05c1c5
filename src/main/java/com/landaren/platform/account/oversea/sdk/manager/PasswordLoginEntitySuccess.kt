/*
 * Receives the parsed entity from a successful password-login response and logs the event under
 * the API module. It then delegates to LoginManager.handleAppLoginByPasswordEntity with the login
 * type, username, entity and the four callbacks it holds. Here onNeedBindEmail takes an Account as
 * well as a message.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.data.remote.entity.AppLoginByPasswordEntity
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module

internal class PasswordLoginEntitySuccess(
    private val loginType: LoginType,
    private val username: String,
    private val onNeedReactive: (String) -> Unit,
    private val onNeedBindEmail: (Account, String) -> Unit,
    private val onFailure: (AccountException) -> Unit,
    private val onSuccess: (Account) -> Unit
) : (AppLoginByPasswordEntity) -> Unit {
    override fun invoke(entity: AppLoginByPasswordEntity) {
        LogUtils.i(
            "appLoginByPassword, onGetEntitySuccessResponse", null, "LoginManager",
            "porteOSNonUI/signIn/entity/entitySuccess", Module.API
        )
        // Which of the four callbacks the entity leads to is decided by
        // handleAppLoginByPasswordEntity, and this object only carries its arguments.
        LoginManager.handleAppLoginByPasswordEntity(
            loginType,
            username,
            entity,
            onNeedReactive,
            onNeedBindEmail,
            onFailure,
            onSuccess
        )
    }
}
