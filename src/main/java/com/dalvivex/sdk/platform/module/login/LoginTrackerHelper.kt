package com.dalvivex.sdk.platform.module.login

/** Login-tracking context: common parameters, and the type and method of the login that led to reactivation. */
object LoginTrackerHelper {
    /** Parameters added to every tracked login event. */
    val commonParams = HashMap<String, String>()
    private var mReactivateLoginType = 0
    private var mReactivateLoginMethod = 0

    fun addCountryCommonParam(country: String?) {
        commonParams["country"] = country ?: ""
    }

    /** The tracker's login type for an account type (the same table as MDKOSTracker.LoginEvent). */
    fun getTrackerType(accountType: Int, autoLogin: Boolean): Int = when (accountType) {
        2 -> if (autoLogin) 2 else 1
        5 -> if (autoLogin) 10 else 3
        4 -> if (autoLogin) 13 else 6
        6 -> if (autoLogin) 11 else 4
        20 -> if (autoLogin) 21 else 20
        else -> 0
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
