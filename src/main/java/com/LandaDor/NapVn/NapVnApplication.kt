/*
 * Reads the manifest meta-data once and feeds it, in order, to the network client, the framework's
 * prod config, the caller info and the game SDK's init, then signals the game's init start.
 * super.onCreate runs first so the modules are loaded. The host and config are set before the SDK
 * init, and the init start comes last, after everything it may read is in place.
 */
package com.LandaDor.NapVn

import android.content.pm.PackageManager
import com.dalvivex.sdk.platform.config.GameConfig
import com.dalvivex.sdk.platform.module.init.InitManager
import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.framework.ComboInternal
import com.landaren.combo.info.SDKInfo
import com.torvinor.openapi.ComboApplication

/**
 * The app's start: the module framework's Application loads the modules, then the game SDK is
 * initialised and the game's init start lets the passport module start the account SDK. The hosts,
 * the game key and biz, and the module framework's prod config are the app's settings (manifest
 * meta-data "game_server_host", "game_key", "game_biz", the config's keys, and "passport_domain" read by
 * the passport module).
 */
class NapVnApplication : ComboApplication() {
    override fun onCreate() {
        super.onCreate()
        // metaData is null when the manifest has none; every read below then falls back to empty
        // values.
        val settings = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData
        ComboNetClient.setHost(settings?.getString("game_server_host").orEmpty())
        // The module framework's prod config ships as app settings too: each reader takes the keys it knows.
        @Suppress("DEPRECATION")
        ConfigCenter.prodConfig().update(settings?.keySet()?.associateWith { settings.get(it) }.orEmpty())
        SDKInfo.getCallerInfo().gameBiz = settings?.getString("game_biz").orEmpty()
        InitManager.init(this, GameConfig().apply { gameKey = settings?.getString("game_key") })
        ComboInternal.onGameInitStart()
    }
}
