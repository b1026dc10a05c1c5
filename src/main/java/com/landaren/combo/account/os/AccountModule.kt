/*
 * Exposes the game SDK's login to the module framework. The account id is read live from the SDK
 * config on each access, while the framework's init, environment and language calls change nothing
 * here.
 */
package com.landaren.combo.account.os

import android.app.Application
import com.dalvivex.sdk.platform.config.SdkConfig
import com.landaren.combo.interf.IAccountModule

/** The "login" module: the game SDK's face in the module framework. */
object AccountModule : IAccountModule {
    /** The uid of the game SDK's current account, or "" before a login. */
    override val accountId: String
        get() = SdkConfig.getInstance().currentAccountEntity?.uid ?: ""

    // The game SDK is started by the game (InitManager) and reads the framework's language itself (SdkConfig.getLang).
    override fun init(context: Application) {}

    override fun setEnvironment(env: Int) {}

    override fun setLanguage(lang: String) {}
}
