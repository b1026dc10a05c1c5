/*
 * Keeps a per-run set of uids already asked. callers check needBindEmail and then call bindEmail,
 * which records the uid before opening the page.
 */
package com.dalvivex.sdk.platform.module.bind

import com.dalvivex.sdk.platform.config.SdkConfig
import com.landaren.combo.plugin.ui.ReplaceableUIManager

/** After login: asks an account that has no email to bind one ("Login.BindEmail"), once per account and run. */
class BindManager private constructor() {
    /**
     * In memory only, so a new process asks again.
     */
    private val asked = HashSet<String>()

    fun needBindEmail(): Boolean {
        val account = SdkConfig.getInstance().currentAccountEntity ?: return false
        // Returns false with no current account, for guests (type 3), for accounts that have an
        // email, and for uids already asked.
        return account.type != 3 && account.email.isNullOrEmpty() && !asked.contains(account.uid)
    }

    fun bindEmail() {
        SdkConfig.getInstance().currentAccountEntity?.uid?.let { asked.add(it) }
        ReplaceableUIManager.getInterfaceEvent(INTERFACE_ID).showUI()
    }

    companion object {
        const val INTERFACE_ID = "Login.BindEmail"
        private val instance = BindManager()

        fun getInstance(): BindManager = instance
    }
}
