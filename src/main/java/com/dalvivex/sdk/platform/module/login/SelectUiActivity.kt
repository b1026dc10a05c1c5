/*
 * Builds the saved-account list from SelectAccountComboUIEvent after prepareUI. It makes one
 * button per account, which selects that account by uid, and a last button that replaces this page
 * with the account login.
 */
package com.dalvivex.sdk.platform.module.login

import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.SdkPage
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.pluginui.selectaccount.SelectAccountComboUIEvent
import com.landaren.combo.plugin.ui.ReplaceableUIManager

/** Account list page ("Login.OverseaAccountListLogin"): one button per saved account, and "other account". */
class SelectUiActivity : SdkPage {
    override fun onCreate(activity: SdkActivity, savedInstanceState: Bundle?) {
        // Runs before accounts is read, so the buttons are built from the prepared list.
        SelectAccountComboUIEvent.prepareUI()
        val layout = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        SelectAccountComboUIEvent.accounts.forEach { account ->
            layout.addView(Button(activity).apply {
                // The label prefers the name, then the login name, then the uid, and the uid tags
                // the button.
                text = account.name ?: account.loginAccount ?: account.uid
                tag = account.uid
                setOnClickListener { SelectAccountComboUIEvent.select(account.uid) }
            })
        }
        layout.addView(Button(activity).apply {
            text = OSTools.getString("other_account_button")
            setOnClickListener {
                // Finishes this page first, then opens the account login page in its place.
                activity.finish()
                ReplaceableUIManager.getInterfaceEvent("Login.OverseaAccountLogin").showUI()
            }
        })
        activity.setContentView(layout)
    }

    /** Back leaves the list and ends the login in the game's onCancel. */
    override fun onBackPressed(): Boolean {
        // The login is cancelled before the list goes away.
        LoginManager.getInstance().loginCancel()
        return false
    }
}
