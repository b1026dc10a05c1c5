/*
 * Three codes stay silent and four get a fixed localized string. Every other code shows the
 * server's display message, or a default text followed by the code.
 */
package com.porteos

import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.dalvivex.sdk.platform.common.utils.OSTools

/** Toast text for a failed passport call; null means no toast (the user cancelled or closed the page). */
object ErrorCodeMapping {
    private val silentCodes = setOf(-20451, -20452, -20453)

    private val codeKeys = mapOf(
        -20001 to "passport_error_network",
        -20002 to "passport_error_service",
        -20008 to "passport_error_no_account",
        -20009 to "passport_error_no_activity"
    )

    @JvmStatic
    fun exceptionToToastMessage(exception: AccountException?): String? {
        if (exception == null || exception.code in silentCodes) return null
        // A mapped code takes its localized string even when the exception has a display message.
        codeKeys[exception.code]?.let { return OSTools.getString(it) }
        val displayMsg = exception.displayMsg
        // Example: code -20500 with an empty display message gives the default text followed by
        // (-20500).
        return if (displayMsg.isEmpty()) "${OSTools.getString("passport_error_default")} (${exception.code})" else displayMsg
    }
}
