/*
 * Holds one shared CallerInfo. getCallerInfo fills gameVersion from the app's package versionName
 * on first use when a context exists, while gameBiz() reads the stored object without that step.
 */
package com.landaren.combo.info

import com.landaren.combo.framework.ComboInternal
import com.torvinor.openapi.ComboApplication

/** What the framework knows of its caller, the game: biz key, version, language. */
object SDKInfo {
    /** Client type sent to the servers: 2 is Android. */
    const val CLIENT_TYPE = "2"

    class CallerInfo(var gameBiz: String = "", var gameVersion: String = "") {
        /** The language the framework was last told (ComboInternal.setLanguage). */
        fun getLanguage(): String = ComboInternal.language
    }

    private val callerInfo = CallerInfo()

    fun getCallerInfo(): CallerInfo {
        // An empty result (no context yet, or a null versionName) leaves gameVersion empty, so the
        // lookup is tried again on the next call.
        if (callerInfo.gameVersion.isEmpty()) {
            ComboApplication.getContext()?.let {
                callerInfo.gameVersion = it.packageManager.getPackageInfo(it.packageName, 0).versionName.orEmpty()
            }
        }
        return callerInfo
    }

    fun getClientType(): String = CLIENT_TYPE

    fun gameBiz(): String = callerInfo.gameBiz
}
