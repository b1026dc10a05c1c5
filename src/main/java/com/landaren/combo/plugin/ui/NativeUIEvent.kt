/*
 * Shows the page by starting the SDK activity with this model as an extra. Closes it by finishing
 * that activity, but only when it is the current activity and carries the same model.
 */
package com.landaren.combo.plugin.ui

import android.content.Intent
import com.torvinor.openapi.ComboApplication

/**
 * An interface served by the SDK's own page: [model] is the page class that the host activity
 * (ComboApplication.SDK_ACTIVITY, the game SDK's SdkActivity) instantiates from its "model" extra.
 */
open class NativeUIEvent(
    interfaceId: String,
    val model: String
) : BaseInterfaceEvent(interfaceId) {

    override fun showUI() {
        val from = ComboApplication.getCurrentActivity()
        val context = from ?: ComboApplication.getContext() ?: return
        val intent = Intent().setClassName(context, ComboApplication.SDK_ACTIVITY).putExtra("model", model)
        // Without a current activity the application context is used, and starting an activity
        // from it requires a new task.
        if (from == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    override fun closeUI() {
        val activity = ComboApplication.getCurrentActivity() ?: return
        // Any other page, or the same activity showing another model, is left open, so closeUI
        // never finishes a different page.
        if (activity.javaClass.name == ComboApplication.SDK_ACTIVITY && activity.intent?.getStringExtra("model") == model) {
            activity.finish()
        }
    }

    override fun updateUI(elements: List<ComboElement>) {}
}
