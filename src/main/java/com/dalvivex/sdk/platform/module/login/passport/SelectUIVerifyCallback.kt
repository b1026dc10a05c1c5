/*
 * Handles the passport token check of an account picked in the account list. On success it makes
 * that account current and finishes the login. On failure it routes by error code to reactivation,
 * one of the ban dialogs or the login page. Both paths first hide the progress the caller showed
 * through progressHelper.
 */
package com.dalvivex.sdk.platform.module.login.passport

import com.landaren.platform.account.oversea.sdk.RiskVerifyActionType
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.manager.ThirdPartyType
import com.landaren.platform.account.oversea.sdk.manager.callback.ITokenSignInCallback
import com.landaren.platform.account.oversea.sdk.manager.toRiskVerifyActionType
import com.torvinor.module.passport.platform.os.utils.PassportLogUtil
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.UIEventCoordinator
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.module.login.LoginTrackerHelper
import com.dalvivex.sdk.platform.router.MDKOSRouter
import com.porteos.AccountManager

/** Result of verifying a passport account picked in the account list. */
class SelectUIVerifyCallback(
    private val progressHelper: PassportProgressHelper,
    private val accountEntity: AccountEntity,
    private val interfaceId: String?,
    private val closePage: () -> Unit
) : ITokenSignInCallback {

    override fun onSuccess(account: Account) {
        progressHelper.hideProgressWithLoading()
        // The verify checks the picked account without making it current: it becomes the current one here.
        PassportOSHelper.passportPlatform()?.migrateMDKAccountToCurrentAccount(account, System.currentTimeMillis())
        val current = AccountManager.getCurrentAccountEntity()
        LoginTrackerHelper.addCountryCommonParam(current?.country)
        // The entity comes from AccountManager after the migration, while the tracker type comes
        // from the picked entity.
        PassportLoginManager.afterLogin(
            current,
            interfaceId,
            "selectUI",
            loginType = LoginTrackerHelper.getTrackerType(accountEntity.type, false)
        )
        // The list page closes only here; each failure branch leaves it open for the UI that
        // branch opens.
        closePage()
    }

    override fun onFailure(exception: AccountException) {
        progressHelper.hideProgressWithLoading()
        PassportLogUtil.e(
            "selectUi verify onFailure ${exception.code} ${exception.message}",
            logTag = "passport/login/verify/selectUI"
        )
        when (exception.code) {
            -20104 -> {
                // All reactivation state is set before gotoReactivateAccount, so it is in place
                // when the route opens.
                UIEventCoordinator.getInstance().registerReactivationUIFlow()
                AccountManager.clearCurrentAccount(false)
                // Falls back to the password-account type when fromTypeCode gives null or no risk
                // action maps; an unknown type code ends as TYPE_PWD_ACCOUNT.
                PassportOSHelper.riskVerifyActionType =
                    ThirdPartyType.fromTypeCode(accountEntity.type)?.toRiskVerifyActionType()
                        ?: RiskVerifyActionType.TYPE_PWD_ACCOUNT
                PassportOSHelper.reactivateAccountName = accountEntity.name
                // The same tracker type is stored as both the login type and the login method.
                LoginTrackerHelper.setReactivateLoginType(LoginTrackerHelper.getTrackerType(accountEntity.type, false))
                LoginTrackerHelper.setReactivateLoginMethod(LoginTrackerHelper.getTrackerType(accountEntity.type, false))
                MDKOSRouter.gotoReactivateAccount("com.dalvivex.sdk.platform.module.login.AccountLoginActivity")
            }
            -20110 -> PassportDialogHelper.showProtectiveBanDialog(exception.displayMsg, {
                PassportLoginManager.forgotPassword(accountEntity.name ?: "")
            })
            -20112 -> PassportDialogHelper.showAccountBanDialog(exception.displayMsg)
            else -> {
                // The saved sign-in no longer holds: show why, then the account login page.
                AccountManager.clearCurrentAccount(false)
                LoginFailureToastTask(exception).run()
                // Without an interfaceId, the account list page is the UI handed over for
                // replacement.
                PassportLoginHelper.handleAutoLoginFailureUI(interfaceId ?: "Login.OverseaAccountListLogin")
            }
        }
    }
}
