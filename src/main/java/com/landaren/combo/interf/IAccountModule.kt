/*
 * The account module's contract: the root setup calls, the current accountId, and a notify
 * callback carrying a type and data.
 */
package com.landaren.combo.interf

/** Typed API of the "login" module (AccountModule, the game SDK's face). */
interface IAccountModule : IComboModuleInterfaceRoot {
    val accountId: String

    /** Notifications the account module sends to the game. */
    interface IMiHoYoSDKNotifyCallback {
        fun onNotify(type: Int, data: String)
    }
}
