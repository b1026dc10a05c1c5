/*
 * Holds the reactivation ticket only in memoryFields. The bind ticket is written to memoryFields
 * and to SharedPreferences together. getBindThirdPartyActionTicket reads only the stored copy, so
 * a bind ticket saved before applicationContext is set survives in memory alone.
 */
package com.landaren.platform.account.oversea.sdk.manager

import android.content.Context
import com.landaren.platform.account.oversea.sdk.PorteOSInfo

/**
 * Keeps the action tickets that a sign-in answer hands out for a later step: the reactivation
 * ticket (memory only) and the bind-third-party ticket (memory, and on the device so that a
 * restarted app can still bind).
 */
object AccountExtensionManager {

    private const val PREFERENCE_NAME = "porte_os_account_extension"
    private const val KEY_BIND_THIRD_PARTY_ACTION_TICKET = "bind_third_party_action_ticket"

    /**
     * A mutable holder. getMemoryFields hands out this same instance, so a caller's writes change
     * what the manager holds.
     */
    class MemoryFields(
        var reactivateActionTicket: String? = null,
        var bindThirdPartyActionTicket: String? = null
    )

    private val memoryFields = MemoryFields()

    fun getMemoryFields(): MemoryFields? = memoryFields

    /** The stored bind-third-party ticket, or null when there is none or no context yet. */
    fun getBindThirdPartyActionTicket(): String? =
        PorteOSInfo.applicationContext
            ?.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
            ?.getString(KEY_BIND_THIRD_PARTY_ACTION_TICKET, null)

    internal fun saveReactivateActionTicket(ticket: String?) {
        memoryFields.reactivateActionTicket = ticket
    }

    internal fun saveBindThirdPartyActionTicket(ticket: String?) {
        memoryFields.bindThirdPartyActionTicket = ticket
        // With no context the preference write is skipped. Saving null removes the key, as
        // SharedPreferences treats a null string as remove.
        PorteOSInfo.applicationContext
            ?.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
            ?.edit()
            ?.putString(KEY_BIND_THIRD_PARTY_ACTION_TICKET, ticket)
            ?.apply()
    }
}
