/*
 * Builds the two ban alerts over the current activity and reports each stage to MDKOSTracker. With
 * no current activity, neither dialog appears and nothing is tracked.
 */
package com.dalvivex.sdk.platform.module.login.passport

import android.app.AlertDialog
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import com.dalvivex.sdk.platform.trace.MDKOSTracker.AccountBanEvent
import com.dalvivex.sdk.platform.trace.MDKOSTracker.ProtectiveBanEvent
import com.torvinor.openapi.ComboApplication

/** The ban dialogs of a passport login: protective ban (reset password or cancel) and account ban. */
object PassportDialogHelper {

    fun showProtectiveBanDialog(msg: String, onConfirm: () -> Unit, onCancel: (() -> Unit)? = null) {
        val activity = ComboApplication.getCurrentActivity() ?: return
        // This line is reached only after the activity check, so the reveal stage is logged only
        // for a dialog that is really built.
        MDKOSTracker.trackProtectiveBan(ProtectiveBanEvent.STAGE_REVEAL)
        // The dialog is not cancelable, so back or an outside tap cannot close it; the user leaves
        // only through reset or cancel.
        AlertDialog.Builder(activity)
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton(OSTools.getString("passport_reset_password")) { _, _ ->
                MDKOSTracker.trackProtectiveBan(ProtectiveBanEvent.STAGE_CONFIRM)
                onConfirm()
            }
            .setNegativeButton(OSTools.getString("passport_cancel")) { _, _ ->
                MDKOSTracker.trackProtectiveBan(ProtectiveBanEvent.STAGE_CANCEL)
                // onCancel defaults to null, and then cancel only tracks the stage and closes the
                // dialog.
                onCancel?.invoke()
            }
            .show()
    }

    fun showAccountBanDialog(msg: String) {
        val activity = ComboApplication.getCurrentActivity() ?: return
        // The account-ban dialog tracks only the confirm stage. It stays cancelable, and closing
        // it any other way tracks nothing.
        AlertDialog.Builder(activity)
            .setMessage(msg)
            .setPositiveButton(OSTools.getString("passport_confirm")) { _, _ ->
                MDKOSTracker.trackAccountBan(AccountBanEvent.STAGE_CONFIRM)
            }
            .show()
    }
}
