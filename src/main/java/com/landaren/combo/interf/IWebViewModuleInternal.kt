/*
 * Manages named web views. load opens one in an activity under a name, with a user agent and an
 * optional event listener, and show and close address it by that name. The other methods set
 * volumes, joypad options and user agents, and report runtime memory.
 */
package com.landaren.combo.interf

import android.app.Activity

/** Typed API of the "web" module. */
interface IWebViewModuleInternal : IComboModuleInterfaceRoot {
    fun setWebViewVolume(volume: Int)

    fun setGameVolumes(jsonVolumesStr: String)

    fun load(
        activity: Activity,
        url: String,
        name: String,
        userAgent: String,
        uniWebViewListener: ((event: String) -> Unit)?
    )

    fun show(name: String)

    fun close(name: String)

    fun setJoYPadEnable(joyPadEnable: String?)

    fun setJoYPadType(joyPadType: String?)

    fun setJoYPadExchange(joyPadExchange: String?)

    fun setJoYPadCloseButtonType(joyPadCloseBtn: String?)

    fun canOpenUseInnerWebView(activityId: String?): Boolean

    fun getRuntimeMem(): String

    fun setJoYPadCloseEnable(joyPadCloseEnable: Boolean)

    fun appendGlobalUserAgent(name: String)

    fun appendUserAgent(name: String, content: String)
}
