/*
 * Declares the internal contract of the overseas passport module, which also inherits the combo
 * module root and game lifecycle interfaces. Its methods cover module state checks, sign-in
 * history and MDK account migration, password, token and third-party sign-in, sign-out, account
 * deletion and reactivation, and login by auth ticket. Results are returned directly or through
 * callbacks and lambdas. Web pages are reached through the nullable helper from getWebHelper.
 */
package com.torvinor.module.passport.platform.os

import com.landaren.combo.interf.IComboModuleInterfaceRoot
import com.landaren.combo.interf.IGameLifecycle
import com.landaren.platform.account.oversea.sdk.RiskVerifyActionType
import com.landaren.platform.account.oversea.sdk.SignOutStrategy
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.domain.model.SignInHistory
import com.landaren.platform.account.oversea.sdk.manager.LoginType
import com.landaren.platform.account.oversea.sdk.manager.ThirdPartyType
import com.landaren.platform.account.oversea.sdk.manager.callback.IReactivateCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.ISignInCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IThirdPartySignInCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.ITokenSignInCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.SignOutCallback

/**
 * Internal passport module interface for the overseas platform.
 */
interface IPassportPlatformOSModuleInternal : IComboModuleInterfaceRoot, IGameLifecycle {
    fun isEnabled(): Boolean

    /**
     * Declared apart from isEnabled, so callers can check the two states one at a time.
     */
    fun hasInitialized(): Boolean

    /** Sign-in history, optionally without third-party accounts */
    fun getSignInHistory(excludeThirdParty: Boolean): SignInHistory?

    /** Migrates MDK accounts into the sign-in history */
    fun migrateMDKAccountsToSignHistory(signInHistory: SignInHistory)

    /** Migrates an MDK account to the current account */
    fun migrateMDKAccountToCurrentAccount(
        account: Account,
        lastSignedInTimeMillis: Long
    )

    fun getAccountListMigrationStatus(): Boolean

    fun setAccountListMigrationStatus(status: Boolean)

    fun getCurrentAccountInMemory(): Account?
    fun passportAppId(): String
    fun hoyolabAuthorizeKey(): String
    /**
     * The cross-token URL is delivered asynchronously: onSuccess receives a String, and onFailure
     * receives an Int code and a message that may be null.
     */
    fun getCrossTokenUrlBySToken(
        destUrl: String,
        onSuccess: (String) -> Unit,
        onFailure: (Int, String?) -> Unit
    )

    /** Updates the game token and deletes the SToken */
    fun updateGameTokenAndDeleteSToken(gameToken: String)

    fun getCurrentAccount(): Account?

    fun signIn(username: String, password: String, callback: ISignInCallback?)

    /**
     * Called with no arguments, this uses the LOCAL_AND_REMOTE strategy and passes no callback.
     */
    fun signOut(
        strategy: SignOutStrategy = SignOutStrategy.LOCAL_AND_REMOTE,
        callback: SignOutCallback? = null
    )

    fun accountListSignInVerify(aid: String, callback: ITokenSignInCallback?)

    fun autoSignInVerify(callback: ITokenSignInCallback?)

    fun signInByThirdParty(
        thirdPartyType: ThirdPartyType,
        token: String,
        callback: IThirdPartySignInCallback? = null
    )

    /** Delete a single account */
    fun deleteAccountByAid(aid: String): Boolean

    /** Remove all accounts */
    fun deleteAllAccounts(): Boolean

    /** Reactivate an account */
    fun reactivateAccount(
        signInCallbackType: Int,
        riskVerifyActionType: RiskVerifyActionType,
        callback: IReactivateCallback? = null
    )

    /**
     * Each outcome goes to its own lambda. The risk-verify and Vietnam real-name handlers also
     * receive onSuccess and onFailure functions alongside their String arguments. The three
     * trailing String parameters default to null.
     */
    fun loginByAuthTicket(
        authTicket: String,
        loginType: LoginType,
        aigisParam: String? = null,
        verifyParam: String? = null,
        realNameParam: String? = null,
        onSuccess: (Account) -> Unit,
        onFailure: (AccountException) -> Unit,
        onNeedRiskVerify: (String , String, onSuccess: () -> Unit, onFailure: () -> Unit) -> Unit,
        onNeedProtectiveBan: (String) -> Unit,
        onNeedAccountBan: (String) -> Unit,
        onNeedVietnamRealName: (String, onSuccess: () -> Unit, onFailure: () -> Unit) -> Unit,
        onNeedReactivate: (String) -> Unit,
        onNeedBindEmail: (String) -> Unit
    )

    /**
     * Returns a nullable helper, so callers must handle null before opening any web page.
     */
    fun getWebHelper(): IPassportOSWebHelper?
}
