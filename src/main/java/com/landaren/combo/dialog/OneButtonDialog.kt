/*
 * Builds a titleless platform dialog whose whole content is one OneButtonDialogView, made from the
 * given texts, icon path and click listeners; the view is public, so callers can reach it.
 */
package com.landaren.combo.dialog

import android.app.Dialog
import android.content.Context
import android.view.Window
import com.landaren.combo.views.OneButtonDialogView

/** A dialog with a title bar, a message and one button (OneButtonDialogView). */
class OneButtonDialog(
    context: Context,
    onClickListener: OneButtonDialogView.OnClickListener,
    onTitleClickListener: OneButtonDialogView.OnTitleClickListener,
    title: String,
    iconPath: String?,
    message: String,
    buttonText: String
) : Dialog(context) {

    val view = OneButtonDialogView(context, onClickListener, onTitleClickListener, title, iconPath, message, buttonText)

    init {
        // The window feature must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(view)
    }
}
