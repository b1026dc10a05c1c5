package com.torvinor.module.passport.platform.os.migration

import android.content.Context
import com.torvinor.openapi.ComboApplication

/** Whether the MDK account list has been migrated into the passport's sign-in history (a stored flag). */
object AccountListMigrationHandler {
    private const val FILE = "passport_os_migration"
    private const val KEY = "account_list_migrated"

    private fun prefs() = ComboApplication.getContext()?.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun getAccountListMigrationStatus(): Boolean = prefs()?.getBoolean(KEY, false) ?: false

    fun setAccountListMigrationStatus(status: Boolean) {
        prefs()?.edit()?.putBoolean(KEY, status)?.apply()
    }
}
