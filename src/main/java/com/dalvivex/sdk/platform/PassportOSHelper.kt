/*
 * Every accessor goes through passportPlatform, so when the module is missing or of another type
 * they all answer null or false. The two fields are plain shared state with no locking: the last
 * writer wins, and nothing here clears them.
 */
package com.dalvivex.sdk.platform

import com.landaren.combo.framework.ComboInternal
import com.landaren.platform.account.oversea.sdk.RiskVerifyActionType
import com.torvinor.module.passport.platform.os.IPassportOSWebHelper
import com.torvinor.module.passport.platform.os.IPassportPlatformOSModuleInternal

/**
 * Passport (account SDK) access for the game SDK: the "passport-os" module when the framework loaded it, its web
 * helper, and the reactivation context kept between the login and the reactivation pages.
 */
object PassportOSHelper {
    /**
     * Written through setRiskVerifyActionType and read by the pages that need it.
     */
    @JvmField
    var riskVerifyActionType: RiskVerifyActionType? = null

    @JvmField
    var reactivateAccountName: String? = null

    /**
     * Looked up on each read, not cached, so it always follows the module's current helper.
     */
    @get:JvmName("passportWebHelper")
    val passportWebHelper: IPassportOSWebHelper?
        get() = passportPlatform()?.getWebHelper()

    /** Passport is on when the passport module is loaded and enabled. */
    @JvmStatic
    fun isOpenPassport(): Boolean = passportPlatform()?.isEnabled() == true

    /**
     * The as? cast yields null for a module that does not implement the internal interface.
     */
    @JvmStatic
    fun passportPlatform(): IPassportPlatformOSModuleInternal? =
        ComboInternal.module("passport-os") as? IPassportPlatformOSModuleInternal

    @JvmStatic
    fun getPassportWebHelper(): IPassportOSWebHelper? = passportWebHelper

    @JvmStatic
    fun setRiskVerifyActionType(type: RiskVerifyActionType?) {
        riskVerifyActionType = type
    }

    @JvmStatic
    fun getReactivateAccountName(): String? = reactivateAccountName

    @JvmStatic
    fun getPassportAppId(): String? = passportPlatform()?.passportAppId()
}
