/*
 * Builds the asset URL of an icon file so the dialogs can load it by name.
 */
package com.dalvivex.sdk.platform.constants

object Icon {
    /** The path of an icon among the app's assets, as the dialogs load it. */
    fun getIconPath(name: String): String = "file:///android_asset/$name"
}
