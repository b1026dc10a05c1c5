package com.landaren.combo

import com.landaren.combo.framework.ComboInternal
import com.landaren.combo.interf.IAccountModule

/** Public access to the loaded modules. */
object MHYCombo {
    /** The "login" module, or null when the app does not hold it. */
    @JvmStatic
    fun accountModule(): IAccountModule? = ComboInternal.accountModule()
}
