/*
 * Shows a non-cancelable notice when there is a usable activity and ends the session only after
 * its button is pressed. With no usable activity it ends at once. end is the single path that
 * clears the account and notifies the listeners.
 */
package com.torvinor.module.platform

import android.app.Activity
import android.app.AlertDialog
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.module.login.LoginManager

/**
 * The session's token is no longer valid: tells the user, ends the session (the next login shows the
 * account list instead of logging in silently), tells the game's SDK-notify listeners, then runs onDone.
 */
object TokenInvalidAction {
    const val NOTIFY_TOKEN_INVALID = 1

    fun invoke(activity: Activity?, msg: String, onDone: (() -> Unit)?) {
        // An empty message falls back to the localized "token_invalid" text.
        val text = msg.ifEmpty { OSTools.getString("token_invalid") }
        if (activity == null || activity.isFinishing) {
            end(text, onDone)
            return
        }
        AlertDialog.Builder(activity)
            .setMessage(text)
            .setCancelable(false)
            .setPositiveButton(OSTools.getString("tips_button_confirm")) { dialog, _ ->
                dialog.dismiss()
                end(text, onDone)
            }
            .show()
    }

    private fun end(msg: String, onDone: (() -> Unit)?) {
        SdkConfig.getInstance().clearCurrentAccountEntity(true)
        // The listeners are copied first, so one that unregisters during its notification does not
        // disturb the loop.
        LoginManager.getInstance().getNotifyCallbacks().toList().forEach { it.onNotify(NOTIFY_TOKEN_INVALID, msg) }
        onDone?.invoke()
    }
}
