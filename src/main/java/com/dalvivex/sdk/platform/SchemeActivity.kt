/*
 * Routes deep links by host. The scheme is checked against one built from the package name, and
 * the listener for the host is called. The activity finishes itself each time, so it never stays
 * on screen. Registration goes through instances but changes the one shared map, under its lock.
 */
package com.dalvivex.sdk.platform

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

/**
 * Receives the app's deep links `torvinor<package without dots>://<host>?...` and hands each to the listener
 * registered for its host ("auth", "twitter"), then finishes. The listeners are kept in the companion, so they
 * outlive the instances they are registered on.
 */
class SchemeActivity : Activity() {

    companion object {
        private val deepLinkListeners = HashMap<String, (Uri?) -> Unit>()
    }

    fun registerDeepLinkListener(key: String, listener: (Uri?) -> Unit) {
        synchronized(deepLinkListeners) { deepLinkListeners[key] = listener }
    }

    fun removeDeepLinkListeners(key: String) {
        synchronized(deepLinkListeners) { deepLinkListeners.remove(key) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleDeepLink(intent)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleDeepLink(intent)
        finish()
    }

    private fun handleDeepLink(intent: Intent?) {
        val uri = intent?.data ?: return
        // For a package name a.b.c the scheme is torvinorabc, and the comparison ignores case.
        val scheme = "torvinor" + packageName.replace(".", "")
        if (!scheme.equals(uri.scheme, ignoreCase = true)) return
        // The lock covers only the lookup, not the call, so a listener may register or remove
        // listeners itself.
        val listener = synchronized(deepLinkListeners) { deepLinkListeners[uri.host ?: ""] } ?: return
        listener.invoke(uri)
    }
}
