/*
 * Reads the current account from the passport platform and converts it to the game SDK's
 * AccountEntity. It falls back to the game SDK's stored guest account only when asked. Guest
 * entities are built by toGuestAccountEntity and saved through the DAO, and sign-out goes to the
 * passport platform.
 */
package com.porteos

import com.landaren.platform.account.oversea.sdk.SignOutStrategy
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.manager.LoginType
import com.landaren.platform.account.oversea.sdk.manager.ThirdPartyType
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.common.db.daoImpl.AccountEntityDaoImpl
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.AccountEntity

/**
 * Bridge from the account SDK (passport) to the game SDK's accounts: the passport current account as an
 * AccountEntity, and the guest accounts, which only the game SDK keeps.
 */
object AccountManager {

    /** The passport current account; with includeGuest, a logged-in guest account when there is no passport one. */
    @JvmStatic
    @JvmOverloads
    fun getCurrentAccountEntity(includeGuest: Boolean = false): AccountEntity? {
        // With no passport platform available there is no passport account.
        val account = PassportOSHelper.passportPlatform()?.getCurrentAccount()
        // An account with a null or empty aid counts as signed out, so the guest fallback applies.
        if (account != null && !account.aid.isNullOrEmpty()) {
            return toAccountEntity(account)
        }
        // Only an entity of type 3 counts as a guest; any other current entity gives null.
        return if (includeGuest) SdkConfig.getInstance().currentAccountEntity?.takeIf { it.type == 3 } else null
    }

    /** Signs the passport current account out: locally only, or also on the server when remote is set. */
    @JvmStatic
    fun clearCurrentAccount(remote: Boolean) {
        PassportOSHelper.passportPlatform()?.signOut(
            if (remote) SignOutStrategy.LOCAL_AND_REMOTE else SignOutStrategy.MEMORY_AND_LOCAL
        )
    }

    @JvmStatic
    fun saveGuestAccount(guestAccountEntity: AccountEntity) {
        AccountEntityDaoImpl().saveOrUpdate(guestAccountEntity)
    }

    @JvmStatic
    fun toGuestAccountEntity(accountEntity: AccountEntity): AccountEntity = AccountEntity().apply {
        uid = accountEntity.uid
        name = accountEntity.name
        token = accountEntity.token
        country = accountEntity.country
        type = 3
    }

    /**
     * Type example: a Facebook login gives 5, an AUTHTICKET login gives 20, and any other passport
     * login gives 2.
     */
    private fun toAccountEntity(account: Account): AccountEntity = AccountEntity().apply {
        uid = account.aid
        // An empty userName falls back to the email; loginAccount uses the same rule.
        name = account.userName.ifEmpty { account.email }
        // A missing game token, or a missing country, is stored as an empty string.
        token = account.gameToken ?: ""
        // 2 account, 4/5/6 third party, 20 partner app (the game SDK's account types)
        type = ThirdPartyType.values().firstOrNull { it.loginType == account.loginType }?.typeCode
            ?: if (account.loginType is LoginType.AUTHTICKET) 20 else 2
        country = account.country ?: ""
        email = account.email
        mobile = account.mobile
        loginAccount = account.userName.ifEmpty { account.email }
        thirdPartyToken = account.thirdPartyToken
    }
}
