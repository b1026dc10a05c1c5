/*
 * Reads and writes one stored Boolean flag through PreferenceTools under the application context.
 */
package com.torvinor.module.passport.platform.os.migration

import com.landaRen.support.utils.PreferenceTools
import com.torvinor.openapi.ComboApplication

/** Whether the MDK account list has been migrated into the passport's sign-in history (a stored flag). */
object AccountListMigrationHandler {
    private const val KEY = "account_list_migrated"

    /**
     * Without an application context the status reads false and a save is dropped.
     */
    fun getAccountListMigrationStatus(): Boolean =
        ComboApplication.getContext()?.let { PreferenceTools.getBoolean(it, KEY) } ?: false

    fun setAccountListMigrationStatus(status: Boolean) {
        ComboApplication.getContext()?.let { PreferenceTools.saveBoolean(it, KEY, status) }
    }
}
