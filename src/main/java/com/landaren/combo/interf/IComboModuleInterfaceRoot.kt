/*
 * Setup calls every module takes: the Application, an environment number and a language string.
 */
package com.landaren.combo.interf

import android.app.Application

/** Root of every module; the module loader calls these right after creating the module. */
interface IComboModuleInterfaceRoot {
    fun init(context: Application)

    fun setEnvironment(env: Int)

    fun setLanguage(lang: String)
}
