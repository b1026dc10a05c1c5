/*
 * Only the id is fixed; text stays null until setText is called and can be replaced any time.
 */
package com.landaren.combo.plugin.ui

/** One element (button, label, input) of a replaceable UI, with the values a page shows. */
class ComboElement(val id: String) {
    private var text: String? = null

    fun setText(text: String) {
        this.text = text
    }

    fun getText(): String? = text
}
