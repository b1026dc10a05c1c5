/*
 * ComboInternal looks dispatchers up by module key and forwards each string call to them with its
 * function name and params.
 */
package com.landaren.combo.base

/**
 * A module's endpoint for the game's string API: `invoke` answers later through
 * DefaultInvokeCallback(index), `invokeReturn` answers at once.
 */
interface IComboDispatcher {
    fun invoke(functionName: String, params: String?, index: Int)

    fun invokeReturn(functionName: String, params: String?): String
}
