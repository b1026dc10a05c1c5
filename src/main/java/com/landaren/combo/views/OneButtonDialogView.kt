/*
 * Lays out a vertical card: a horizontal bar holding a weighted title and a fixed-size close icon,
 * then a padded message, then the button. Clicks go to the two listeners, and the title bar tells
 * its listener which part was hit by index.
 */
package com.landaren.combo.views

import android.content.Context
import android.graphics.BitmapFactory
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Title bar (title and a close icon), a message and one button, built in code. [iconPath] is an
 * asset path (plain or file:///android_asset/...); the icon is left out when the asset is missing.
 */
class OneButtonDialogView(
    context: Context,
    onClickListener: OnClickListener,
    onTitleClickListener: OnTitleClickListener,
    title: String,
    iconPath: String?,
    message: String,
    buttonText: String
) : LinearLayout(context) {

    fun interface OnClickListener {
        fun onClick(view: View)
    }

    /** index 0: the title; 1: the close icon. */
    fun interface OnTitleClickListener {
        fun onTitleClick(view: View, index: Int)
    }

    val titleView = TextView(context)
    val closeView = ImageView(context)
    val messageView = TextView(context)
    val button = Button(context)

    init {
        orientation = VERTICAL
        // 16dp in pixels; e.g. density 2.0 gives 32px, used for padding and, doubled, for the
        // icon's width and height.
        val pad = (16 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        val bar = LinearLayout(context).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        titleView.text = title
        titleView.setOnClickListener { onTitleClickListener.onTitleClick(it, 0) }
        // A width of 0 with weight 1 lets the title take all the space the icon leaves.
        bar.addView(titleView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        val icon = iconPath?.let {
            try {
                // The android_asset URL prefix is stripped so AssetManager can open the path; any
                // failure to open or decode yields null.
                context.assets.open(it.removePrefix("file:///android_asset/")).use { s -> BitmapFactory.decodeStream(s) }
            } catch (e: Exception) {
                null
            }
        }
        // With no bitmap the close view is still added and clickable, just empty.
        if (icon != null) closeView.setImageBitmap(icon)
        closeView.contentDescription = "close"
        closeView.setOnClickListener { onTitleClickListener.onTitleClick(it, 1) }
        bar.addView(closeView, LayoutParams(pad * 2, pad * 2))
        addView(bar)
        messageView.text = message
        messageView.setPadding(0, pad, 0, pad)
        addView(messageView)
        button.text = buttonText
        button.setOnClickListener { onClickListener.onClick(it) }
        addView(button)
    }
}
