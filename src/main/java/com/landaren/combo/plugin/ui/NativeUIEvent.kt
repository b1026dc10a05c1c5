package com.landaren.combo.plugin.ui

import android.content.Intent
import com.torvinor.openapi.ComboApplication

/**
 * An interface served by the SDK's own page: [model] is the page class that the host activity
 * ([host], the game SDK's SdkActivity) instantiates from its "model" extra.
 */
open class NativeUIEvent(
    interfaceId: String,
    val model: String,
    val host: String = "com.dalvivex.sdk.platform.SdkActivity"
) : BaseInterfaceEvent(interfaceId) {

    /** Listeners of element updates (the page while it is open). */
    var onUpdate: ((List<ComboElement>) -> Unit)? = null

    override fun showUI() {
        val from = ComboApplication.getCurrentActivity()
        val context = from ?: ComboApplication.getContext() ?: return
        val intent = Intent().setClassName(context, host).putExtra("model", model)
        if (from == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    override fun closeUI() {
        val activity = ComboApplication.getCurrentActivity() ?: return
        if (activity.javaClass.name == host && activity.intent?.getStringExtra("model") == model) {
            activity.finish()
        }
    }

    override fun updateUI(elements: List<ComboElement>) {
        onUpdate?.invoke(elements)
    }
}
