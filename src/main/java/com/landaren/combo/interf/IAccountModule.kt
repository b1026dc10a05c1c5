package com.landaren.combo.interf

/** Typed API of the "login" module (not part of this app, so MHYCombo.accountModule() is null). */
interface IAccountModule : IComboModuleInterfaceRoot {
    val accountId: String

    /** Notifications the account module sends to the game. */
    interface IMiHoYoSDKNotifyCallback {
        fun onNotify(type: Int, data: String)
    }
}
