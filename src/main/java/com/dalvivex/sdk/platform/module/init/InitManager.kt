/*
 * Sets up the SDK for the process. It gives the framework an Application if it has none, settles a
 * device id, stores the game config in SdkConfig, and only then marks the SDK initialised.
 */
package com.dalvivex.sdk.platform.module.init

import android.app.Application
import android.content.Context
import com.dalvivex.sdk.platform.config.GameConfig
import com.dalvivex.sdk.platform.config.SdkConfig
import com.torvinor.openapi.ComboApplication
import java.util.UUID

/** What a game calls first: stores its settings and gives the device an id. */
object InitManager {
    private var inited = false

    fun isInit(): Boolean = inited

    @JvmOverloads
    fun init(context: Context, gameConfig: GameConfig = GameConfig()) {
        // A game without the framework's Application gives it the app here.
        if (ComboApplication.getContext() == null) ComboApplication.init(context.applicationContext as Application)
        if (gameConfig.deviceId.isNullOrEmpty()) {
            val prefs = context.getSharedPreferences("dx_game_sdk", Context.MODE_PRIVATE)
            // A generated UUID is saved in private preferences and reused on later runs. A
            // deviceId set by the game skips this branch and is not stored.
            val deviceId = prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also {
                prefs.edit().putString("device_id", it).apply()
            }
            gameConfig.deviceId = deviceId
        }
        SdkConfig.getInstance().gameConfig = gameConfig
        // Set last, so isInit turns true only after the config is in place.
        inited = true
    }
}
