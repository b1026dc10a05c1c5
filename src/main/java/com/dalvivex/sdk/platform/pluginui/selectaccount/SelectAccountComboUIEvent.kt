/*
 * Fills the saved-account list interface and logs in the account picked from it. prepareUI must
 * run before select, because select looks the uid up only in the accounts snapshot that prepareUI
 * stored; an unknown or null uid does nothing. The picked account goes to the passport verify path
 * when it is of type 3 or passport is open, and to the common loading verify otherwise.
 */
package com.dalvivex.sdk.platform.pluginui.selectaccount

import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.common.http.ApiContract
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.coordinator.CommonLoadingUIEvent
import com.dalvivex.sdk.platform.entity.AccountEntity
import com.dalvivex.sdk.platform.module.login.LoginManager
import com.dalvivex.sdk.platform.module.login.passport.PassportLoginHelper
import com.landaren.combo.plugin.ui.ComboElement
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import rx.subscriptions.CompositeSubscription

/** Behind "Login.OverseaAccountListLogin": the saved accounts, and logging in the one picked. */
class SelectAccountComboUIEvent {
    companion object {
        const val INTERFACE_ID = "Login.OverseaAccountListLogin"

        /** The accounts the list shows (account and guest types), most recent first. */
        var accounts: List<AccountEntity> = emptyList()
            private set
        private val subscriptions = CompositeSubscription()

        /** Loads the saved accounts into the list's elements: one element per account, id = uid, text = name. */
        fun prepareUI() {
            // Only types 2 and 3 are read, and each call replaces the list, so the elements and
            // [accounts] stay in step.
            accounts = LoginManager.getInstance().accountEntityDao.getAccountEntitiesByTypes(2, 3)
            ReplaceableUIManager.getInterfaceEvent(INTERFACE_ID).updateUI(accounts.map { account ->
                ComboElement(account.uid ?: "").also { it.setText(account.name ?: account.loginAccount ?: account.uid ?: "") }
            })
        }

        /** Logs in the account picked in the list. */
        fun select(uid: String?) {
            val account = accounts.firstOrNull { it.uid == uid } ?: return
            // Auto login is turned off and a login is marked in progress before either verify path
            // starts.
            SdkConfig.getInstance().accountAutoLogin = false
            LoginManager.getInstance().logining = true
            // Only the passport path gets this close action; the other path is handed just the
            // interface id.
            val close = { ReplaceableUIManager.getInterfaceEvent(INTERFACE_ID).closeUI() }
            if (account.type == 3 || PassportOSHelper.isOpenPassport()) {
                PassportLoginHelper.selectUIVerifyLogin(account, ApiContract.Model(), subscriptions, INTERFACE_ID, close)
            } else {
                CommonLoadingUIEvent.verify(account, INTERFACE_ID)
            }
        }
    }
}
