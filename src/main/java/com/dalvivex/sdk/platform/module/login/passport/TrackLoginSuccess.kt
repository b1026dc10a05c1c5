/*
 * Mirrors TrackLoginFailure with the success stage. The same type fills both type arguments of
 * trackAutoLogin, and a plain login tracks it once.
 */
package com.dalvivex.sdk.platform.module.login.passport

import com.dalvivex.sdk.platform.trace.MDKOSTracker
import com.dalvivex.sdk.platform.trace.MDKOSTracker.LoginEvent

/** Tracks a successful third-party login (stage 3), as an auto login or a login. */
class TrackLoginSuccess(private val trackType: Int) : (Boolean) -> Unit {
    override fun invoke(autoLogin: Boolean) {
        if (autoLogin) {
            MDKOSTracker.trackAutoLogin(trackType, trackType, LoginEvent.STAGE_LOGIN_SUCCESS)
        } else {
            MDKOSTracker.trackLogin(trackType, LoginEvent.STAGE_LOGIN_SUCCESS)
        }
    }
}
