/*
 * Shared state for login tracking. commonParams holds the parameters every tracked login event
 * adds. The reactivation type and method are plain stored values with 0 as unset. getTrackerType
 * maps an account type and the auto-login flag to a tracker type.
 */
package com.dalvivex.sdk.platform.module.login

import com.dalvivex.sdk.platform.trace.MDKOSTracker.LoginEvent

/** Login-tracking context: common parameters, and the type and method of the login that led to reactivation. */
object LoginTrackerHelper {
    /** Parameters added to every tracked login event. */
    val commonParams = HashMap<String, String>()
    /**
     * Both stay 0 until set, and keep the last set value for the rest of the run.
     */
    private var mReactivateLoginType = 0
    private var mReactivateLoginMethod = 0

    fun addCountryCommonParam(country: String?) {
        // Overwrites any earlier country, and null is stored as an empty string.
        commonParams["country"] = country ?: ""
    }

    /** The tracker's login type for an account type (the same table as MDKOSTracker.LoginEvent). */
    fun getTrackerType(accountType: Int, autoLogin: Boolean): Int = when (accountType) {
        // Only types 2, 4, 5, 6 and 20 map to a named type. Guest (3), 24 and any other code give
        // TYPE_UNSPECIFIC whether or not the login was automatic. For example, type 4 with
        // autoLogin true gives TYPE_GOOGLE_AUTO.
        2 -> if (autoLogin) LoginEvent.TYPE_AUTO else LoginEvent.TYPE_ACCOUNT
        5 -> if (autoLogin) LoginEvent.TYPE_FACEBOOK_AUTO else LoginEvent.TYPE_FACEBOOK
        4 -> if (autoLogin) LoginEvent.TYPE_GOOGLE_AUTO else LoginEvent.TYPE_GOOGLE
        6 -> if (autoLogin) LoginEvent.TYPE_TWITTER_AUTO else LoginEvent.TYPE_TWITTER
        20 -> if (autoLogin) LoginEvent.TYPE_HOYOLAB_AUTO else LoginEvent.TYPE_HOYOLAB
        else -> LoginEvent.TYPE_UNSPECIFIC
    }

    fun setReactivateLoginType(type: Int) {
        mReactivateLoginType = type
    }

    fun getReactivateLoginType(): Int = mReactivateLoginType

    fun setReactivateLoginMethod(method: Int) {
        mReactivateLoginMethod = method
    }

    fun getReactivateLoginMethod(): Int = mReactivateLoginMethod
}
