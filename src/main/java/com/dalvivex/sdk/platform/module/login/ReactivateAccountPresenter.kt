/*
 * Hands each reactivate click to a new ReactivateAccountPluginPresenter, so no state carries over
 * between attempts.
 */
package com.dalvivex.sdk.platform.module.login

import com.dalvivex.sdk.platform.pluginui.reactivation.ReactivateAccountPluginPresenter

/** The MDK presenter of the reactivation page: reactivates the temp account with its ticket, then finishes the login. */
open class ReactivateAccountPresenter(private val page: ReactivateAccountActivity) {
    open fun reactivate() {
        ReactivateAccountPluginPresenter().reactivate()
    }
}
