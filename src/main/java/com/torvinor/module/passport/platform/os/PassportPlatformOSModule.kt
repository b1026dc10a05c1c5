/*
 * Gives the rest of the game one object for starting the overseas account platform, reading its
 * settings and signing accounts in and out. Each method first asks m__m whether its own fixed
 * index is redirected. If so, it hands its arguments to invocationDispatch, returns that result in
 * place of its own and skips its body. Otherwise it forwards to PassportPlatformOSHandler,
 * PorteOSNonUI or AccountListMigrationHandler. The object holds no state of its own besides m__m,
 * so every result comes from those collaborators.
 */
package com.torvinor.module.passport.platform.os

import android.app.Application

import com.torvinor.module.passport.platform.os.migration.AccountListMigrationHandler
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.landaren.platform.account.oversea.sdk.PorteOSNonUI
import com.landaren.platform.account.oversea.sdk.RiskVerifyActionType
import com.landaren.platform.account.oversea.sdk.SignOutStrategy
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.domain.model.SignInHistory
import com.landaren.platform.account.oversea.sdk.manager.LoginType
import com.landaren.platform.account.oversea.sdk.manager.ThirdPartyType
import com.landaren.platform.account.oversea.sdk.manager.callback.IGetCrossTokenUrlCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IReactivateCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.ISignInCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IThirdPartySignInCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.ITokenSignInCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.SignOutCallback

/**
 * Indices 0 through 30 are each used by exactly one method, so a new method needs an unused index,
 * and changing an existing index moves that method's redirect.
 */
object PassportPlatformOSModule : IPassportPlatformOSModuleInternal {

    // Hotfix redirect hook, looked up by name by the hotfix runtime
    @JvmField
    var m__m: RuntimeDirector? = null

    override fun init(context: Application) {
        // Without a redirect this body does nothing, so the context is not stored or used here.
        if (m__m?.isRedirect(28) == true) {
            m__m?.invocationDispatch(28, this, *arrayOf(context))
            return
        }
    }

    override fun setEnvironment(env: Int) {
        // Without a redirect the environment value is ignored.
        if (m__m?.isRedirect(29) == true) {
            m__m?.invocationDispatch(29, this, *arrayOf(env))
            return
        }
    }

    override fun onGameInitStart() {
        if (m__m?.isRedirect(0) == true) {
            // Methods with no parameters spread ArrayHelper.EMPTY, so the dispatcher receives no
            // arguments.
            m__m?.invocationDispatch(0, this, *ArrayHelper.EMPTY)
            return
        }
        // Of the lifecycle hooks in this object, only this one does work without a redirect;
        // onGameInitSuccess, onGameEnter, onGameExit and onGameReconnection have empty bodies.
        PassportPlatformOSHandler.initPassportPlatformOS()
    }

    override fun onGameInitSuccess() {
        if (m__m?.isRedirect(1) == true) {
            m__m?.invocationDispatch(1, this, *ArrayHelper.EMPTY)
            return
        }
    }

    override fun isEnabled(): Boolean {
        if (m__m?.isRedirect(6) == true) {
            return m__m?.invocationDispatch(6, this, *ArrayHelper.EMPTY) as Boolean
        }
        // This uses the handler's isEnable(), while hasInitialized and setLanguage use
        // isEnableInternal(), so the two queries can give different answers.
        return PassportPlatformOSHandler.isEnable()
    }

    override fun onGameEnter(userId: String, region: String) {
        if (m__m?.isRedirect(2) == true) {
            m__m?.invocationDispatch(2, this, *arrayOf(userId, region))
            return
        }
    }

    override fun onGameExit() {
        if (m__m?.isRedirect(3) == true) {
            m__m?.invocationDispatch(3, this, *ArrayHelper.EMPTY)
            return
        }
    }

    override fun onGameReconnection() {
        if (m__m?.isRedirect(4) == true) {
            m__m?.invocationDispatch(4, this, *ArrayHelper.EMPTY)
            return
        }
    }

    override fun hoyolabAuthorizeKey(): String {
        if (m__m?.isRedirect(8) == true) {
            return m__m?.invocationDispatch(8, this, *ArrayHelper.EMPTY) as String
        }
        return PassportPlatformOSHandler.getHoyolabAuthorizeKey()
    }

    override fun setLanguage(lang: String) {
        if (m__m?.isRedirect(30) == true) {
            m__m?.invocationDispatch(30, this, *arrayOf(lang))
            return
        }
        // The language reaches PorteOSNonUI only when isEnableInternal() is true. A call made
        // before then is dropped, not kept for later, so the caller must set the language again
        // after the handler becomes enabled.
        if (PassportPlatformOSHandler.isEnableInternal()) {
            PorteOSNonUI.updateLanguage(lang)
        }
    }

    override fun hasInitialized(): Boolean {
        if (m__m?.isRedirect(5) == true) {
            return m__m?.invocationDispatch(5, this, *ArrayHelper.EMPTY) as Boolean
        }
        // This is the same check setLanguage uses as its guard, so a true result here means a
        // language update will be forwarded.
        return PassportPlatformOSHandler.isEnableInternal()
    }

    override fun passportAppId(): String {
        if (m__m?.isRedirect(7) == true) {
            return m__m?.invocationDispatch(7, this, *ArrayHelper.EMPTY) as String
        }
        return PassportPlatformOSHandler.passportAppId()
    }

    override fun signIn(
        username: String,
        password: String,
        callback: ISignInCallback?,
    ) {
        if (m__m?.isRedirect(9) == true) {
            // A null callback is packed as a null array element and passed to the dispatcher
            // unchanged.
            m__m?.invocationDispatch(9, this, *arrayOf(username, password, callback))
            return
        }
        PorteOSNonUI.signIn(username, password, callback)
    }

    override fun loginByAuthTicket(
        authTicket: String,
        loginType: LoginType,
        aigisParam: String?,
        verifyParam: String?,
        realNameParam: String?,
        onSuccess: ((Account) -> Unit),
        onFailure: ((AccountException) -> Unit),
        onNeedRiskVerify: ((ticket: String, riskyType: String, onSuccess: () -> Unit, onFailure: () -> Unit) -> Unit),
        onNeedProtectiveBan: ((content: String) -> Unit),
        onNeedAccountBan: ((content: String) -> Unit),
        onNeedVietnamRealName: ((content: String, onSuccess: () -> Unit, onFailure: () -> Unit) -> Unit),
        onNeedReactivate: ((content: String) -> Unit),
        onNeedBindEmail: ((tag: String) -> Unit),
    ) {
        if (m__m?.isRedirect(10) == true) {
            // The thirteen arguments are packed in this method's own parameter order.
            m__m?.invocationDispatch(
                10, this, *arrayOf(
                    authTicket, loginType, aigisParam, verifyParam, realNameParam, onSuccess,
                    onFailure, onNeedRiskVerify, onNeedProtectiveBan, onNeedAccountBan,
                    onNeedVietnamRealName, onNeedReactivate, onNeedBindEmail
                )
            )
            return
        }
        // The SDK takes the same thirteen values, but onNeedAccountBan goes last, after
        // onNeedBindEmail. onNeedProtectiveBan, onNeedAccountBan, onNeedReactivate and
        // onNeedBindEmail all have type (String) -> Unit, so putting them in the wrong slot would
        // still compile while routing each outcome to the wrong handler.
        PorteOSNonUI.appLoginByAuthTicket(
            authTicket, loginType, aigisParam, verifyParam, realNameParam, onSuccess,
            onFailure, onNeedRiskVerify, onNeedProtectiveBan, onNeedVietnamRealName,
            onNeedReactivate, onNeedBindEmail, onNeedAccountBan
        )
    }

    override fun signInByThirdParty(
        thirdPartyType: ThirdPartyType,
        token: String,
        callback: IThirdPartySignInCallback?,
    ) {
        if (m__m?.isRedirect(11) == true) {
            m__m?.invocationDispatch(11, this, *arrayOf(thirdPartyType, token, callback))
            return
        }
        // The third-party type, token and callback go to the SDK unchanged, and any result reaches
        // the caller only through the callback.
        PorteOSNonUI.signInByThirdParty(thirdPartyType, token, callback)
    }

    override fun autoSignInVerify(callback: ITokenSignInCallback?) {
        if (m__m?.isRedirect(12) == true) {
            m__m?.invocationDispatch(12, this, *arrayOf(callback))
            return
        }
        // Sign-in verification with a stored token is left entirely to the SDK, which reports back
        // through the callback.
        PorteOSNonUI.autoSignInVerify(callback)
    }

    override fun accountListSignInVerify(aid: String, callback: ITokenSignInCallback?) {
        if (m__m?.isRedirect(13) == true) {
            m__m?.invocationDispatch(13, this, *arrayOf(aid, callback))
            return
        }
        // aid selects the account from the stored list whose token the SDK verifies.
        PorteOSNonUI.accountListSignInVerify(aid, callback)
    }

    override fun reactivateAccount(
        signInCallbackType: Int,
        riskVerifyActionType: RiskVerifyActionType,
        callback: IReactivateCallback?,
    ) {
        if (m__m?.isRedirect(14) == true) {
            m__m?.invocationDispatch(
                14,
                this,
                *arrayOf(signInCallbackType, riskVerifyActionType, callback)
            )
            return
        }
        // signInCallbackType is passed through as a plain Int, so this layer does not check its
        // range.
        PorteOSNonUI.reactivateAccount(signInCallbackType, riskVerifyActionType, callback)
    }

    override fun signOut(strategy: SignOutStrategy, callback: SignOutCallback?) {
        if (m__m?.isRedirect(15) == true) {
            m__m?.invocationDispatch(15, this, *arrayOf(strategy, callback))
            return
        }
        PorteOSNonUI.signOut(strategy, callback)
    }

    override fun deleteAccountByAid(aid: String): Boolean {
        if (m__m?.isRedirect(16) == true) {
            return m__m?.invocationDispatch(16, this, *arrayOf(aid)) as Boolean
        }
        // The Boolean comes straight from the SDK; this layer adds no check that the aid exists.
        return PorteOSNonUI.deleteAccountByAid(aid)
    }

    override fun deleteAllAccounts(): Boolean {
        if (m__m?.isRedirect(17) == true) {
            return m__m?.invocationDispatch(17, this, *ArrayHelper.EMPTY) as Boolean
        }
        return PorteOSNonUI.deleteAllAccounts()
    }

    override fun getCurrentAccount(): Account? {
        if (m__m?.isRedirect(18) == true) {
            // Nullable casts let a redirect return null, just as the SDK may report no current
            // account.
            return m__m?.invocationDispatch(18, this, *ArrayHelper.EMPTY) as Account?
        }
        return PorteOSNonUI.getCurrentAccount()
    }

    override fun getCurrentAccountInMemory(): Account? {
        if (m__m?.isRedirect(19) == true) {
            return m__m?.invocationDispatch(19, this, *ArrayHelper.EMPTY) as Account?
        }
        // Unlike getCurrentAccount, this calls the SDK's in-memory variant.
        return PorteOSNonUI.getCurrentAccountInMemory()
    }

    override fun getSignInHistory(excludeThirdParty: Boolean): SignInHistory? {
        if (m__m?.isRedirect(20) == true) {
            return m__m?.invocationDispatch(
                20,
                this,
                *arrayOf(excludeThirdParty)
            ) as SignInHistory?
        }
        // excludeThirdParty is passed through unchanged, and a null history is returned to the
        // caller as is.
        return PorteOSNonUI.getSignInHistory(excludeThirdParty)
    }

    override fun migrateMDKAccountsToSignHistory(signInHistory: SignInHistory) {
        if (m__m?.isRedirect(21) == true) {
            m__m?.invocationDispatch(21, this, *arrayOf(signInHistory))
            return
        }
        // The SDK method name reads SignInHistory, so searches for this interface name will not
        // find the SDK call.
        PorteOSNonUI.migrateMDKAccountsToSignInHistory(signInHistory)
    }

    override fun migrateMDKAccountToCurrentAccount(
        account: Account,
        lastSignedInTimeMillis: Long,
    ) {
        if (m__m?.isRedirect(22) == true) {
            m__m?.invocationDispatch(
                22,
                this,
                *arrayOf(account, lastSignedInTimeMillis)
            )
            return
        }
        // The timestamp is passed to the SDK unchanged, with no conversion.
        PorteOSNonUI.migrateMDKAccountToCurrentAccount(account, lastSignedInTimeMillis)
    }

    override fun getAccountListMigrationStatus(): Boolean {
        if (m__m?.isRedirect(23) == true) {
            return m__m?.invocationDispatch(23, this, *ArrayHelper.EMPTY) as Boolean
        }
        // The migration flag is kept by AccountListMigrationHandler, not by PorteOSNonUI. It pairs
        // with setAccountListMigrationStatus, which writes the same flag.
        return AccountListMigrationHandler.getAccountListMigrationStatus()
    }

    override fun setAccountListMigrationStatus(status: Boolean) {
        if (m__m?.isRedirect(24) == true) {
            m__m?.invocationDispatch(24, this, *arrayOf(status))
            return
        }
        AccountListMigrationHandler.setAccountListMigrationStatus(status)
    }

    override fun getWebHelper(): IPassportOSWebHelper? {
        if (m__m?.isRedirect(25) == true) {
            return m__m?.invocationDispatch(25, this, *ArrayHelper.EMPTY) as IPassportOSWebHelper?
        }
        // May return null, and callers must handle that case.
        return PassportPlatformOSHandler.getWebHelper()
    }

    override fun updateGameTokenAndDeleteSToken(gameToken: String) {
        if (m__m?.isRedirect(26) == true) {
            m__m?.invocationDispatch(26, this, *arrayOf(gameToken))
            return
        }
        // Only the game token is passed here; the SToken deletion named in the method happens
        // inside the SDK call.
        PorteOSNonUI.updateGameTokenAndDeleteSToken(gameToken)
    }

    override fun getCrossTokenUrlBySToken(
        destUrl: String,
        onSuccess: (String) -> Unit,
        onFailure: (errCode: Int, errMsg: String?) -> Unit,
    ) {
        if (m__m?.isRedirect(27) == true) {
            m__m?.invocationDispatch(
                27,
                this,
                *arrayOf(destUrl, onSuccess, onFailure)
            )
            return
        }
        // Forwards the SDK callback to the given lambdas
        PorteOSNonUI.getCrossTokenUrlBySToken(
            destUrl, object : IGetCrossTokenUrlCallback {
                // A new adapter is created on each call and captures that call's two lambdas, so
                // each result reaches only the caller that made the request.
                override fun onSuccess(url: String) {
                    onSuccess.invoke(url)
                }

                // errMsg is nullable in the SDK callback and is passed on as is, so onFailure must
                // accept a null message.
                override fun onFailure(errCode: Int, errMsg: String?) {
                    onFailure.invoke(errCode, errMsg)
                }
            }
        )
    }

}
