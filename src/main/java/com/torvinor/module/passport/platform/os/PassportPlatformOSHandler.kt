/*
 * Reads the passport_ meta-data and keeps the switch, app id and authorize key. When the switch is
 * on, it starts the account SDK through PorteOSNonUI.init with the environment, game info and web
 * containers. The containers send the account SDK's risk and VN real-name pages to the one
 * PassportOSWebHelper, which getWebHelper hands out only after that start. Until
 * initPassportPlatformOS has run, every getter reports its default.
 */
package com.torvinor.module.passport.platform.os

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import com.landaren.combo.framework.ComboInternal
import com.landaren.combo.info.SDKInfo
import com.landaren.platform.account.oversea.sdk.IPorteOSDialog
import com.landaren.platform.account.oversea.sdk.IPorteOSRiskWebViewContainer
import com.landaren.platform.account.oversea.sdk.IPorteOSVNRealnameWebViewContainer
import com.landaren.platform.account.oversea.sdk.PorteOSNonUI
import com.landaren.platform.account.oversea.sdk.RiskVerifyActionType
import com.landaren.platform.account.oversea.sdk.manager.callback.IRiskVerifyCallback
import com.landaren.platform.account.oversea.sdk.manager.callback.IVNRealnameCallback
import com.landaren.platform.account.oversea.sdk.manager.PorteOsEnvironment
import com.torvinor.module.passport.platform.os.utils.PassportLogUtil
import com.torvinor.openapi.ComboApplication

/**
 * Starts the account SDK for the passport module. Its settings are the app's <meta-data> entries
 * (keys below):
 * - passport_os_enable ("true" turns the passport on), passport_app_id, passport_env (prod|test|ue,
 *   default: the framework environment), passport_domain (the account SDK's one host setting: passed as
 *   sdkPassportDomainOS and sdkPassportStaticDomainOS), passport_hoyolab_authorize_key,
 *   passport_google_client_id, passport_twitter_key, passport_twitter_client_id, passport_auto_exchange_token.
 */
object PassportPlatformOSHandler {
    const val KEY_ENABLE = "passport_os_enable"
    const val KEY_APP_ID = "passport_app_id"
    const val KEY_ENV = "passport_env"
    const val KEY_DOMAIN = "passport_domain"
    const val KEY_AUTHORIZE_KEY = "passport_hoyolab_authorize_key"
    const val KEY_GOOGLE_CLIENT_ID = "passport_google_client_id"
    const val KEY_TWITTER_KEY = "passport_twitter_key"
    const val KEY_TWITTER_CLIENT_ID = "passport_twitter_client_id"
    const val KEY_AUTO_EXCHANGE_TOKEN = "passport_auto_exchange_token"

    /**
     * Volatile so the getters, which are not synchronized, see what init wrote on another thread.
     */
    @Volatile
    private var enable = false
    @Volatile
    private var initialized = false
    private var appId = ""
    private var authorizeKey = ""
    private val webHelper: IPassportOSWebHelper = PassportOSWebHelper()

    /**
     * Overrides nothing, so every member keeps the interface's default behaviour.
     */
    private val dialog = object : IPorteOSDialog {}

    /** The account SDK's risk-verification page opens through the web helper. */
    private val riskWebViewContainer = object : IPorteOSRiskWebViewContainer {
        override fun showRiskVerifyWeb(
            context: Context,
            actionTicket: String,
            actionType: RiskVerifyActionType,
            callback: IRiskVerifyCallback
        ) = webHelper.showRiskVerifyWeb(actionTicket, actionType, callback)
    }

    /** The account SDK's VN real-name page opens through the web helper. */
    private val vnRealnameWebViewContainer = object : IPorteOSVNRealnameWebViewContainer {
        override fun showVNRealnameWeb(actionTicket: String, callback: IVNRealnameCallback) =
            webHelper.showVNRealnameWeb(actionTicket, callback)
    }

    private fun readSettings(context: Context): Map<String, String> {
        val all = HashMap<String, String>()
        try {
            val meta = context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
            // Only keys starting with "passport_" are kept, each value as its toString, so a
            // boolean true in the meta-data reads as "true".
            meta?.keySet()?.filter { it.startsWith("passport_") }?.forEach { all[it] = meta.get(it).toString() }
        } catch (e: PackageManager.NameNotFoundException) {
            // Without application info the map is empty, which leaves the passport off.
            PassportLogUtil.e("passport settings: no application info", logTag = "passport/init")
        }
        return all
    }

    /**
     * An explicit value wins, in any letter case; otherwise the framework's environment decides.
     * Example: passport_env "Test" gives TEST, while an absent or unknown passport_env with
     * framework environment 2 gives UE.
     */
    private fun environment(value: String?): PorteOsEnvironment = when (value?.lowercase()) {
        "prod" -> PorteOsEnvironment.PROD
        "test" -> PorteOsEnvironment.TEST
        "ue" -> PorteOsEnvironment.UE
        else -> when (ComboInternal.environment) {
            1 -> PorteOsEnvironment.TEST
            2 -> PorteOsEnvironment.UE
            else -> PorteOsEnvironment.PROD
        }
    }

    /** At the game's init start: reads the settings and, when the passport is on, starts the account SDK. */
    @Synchronized
    fun initPassportPlatformOS() {
        // Only a successful start sets initialized, so a call that found the passport off or had
        // no application reads the settings again next time.
        if (initialized) return
        val app = ComboApplication.getContext() as? Application ?: run {
            PassportLogUtil.e("initPassportPlatformOS: no application", logTag = "passport/init")
            return
        }
        val settings = readSettings(app)
        // String.toBoolean is true only for "true" in any letter case; a missing or other value
        // turns the passport off.
        enable = settings[KEY_ENABLE]?.toBoolean() ?: false
        appId = settings[KEY_APP_ID].orEmpty()
        authorizeKey = settings[KEY_AUTHORIZE_KEY].orEmpty()
        if (!enable) {
            PassportLogUtil.i("passport is off", logTag = "passport/init")
            return
        }
        // An absent domain goes in as an empty string for both domain parameters.
        val domain = settings[KEY_DOMAIN].orEmpty()
        // autoExchangeToken defaults to true when its key is absent, but any present value other
        // than "true" turns it off.
        PorteOSNonUI.init(
            app = app,
            appId = appId,
            env = environment(settings[KEY_ENV]),
            gameBiz = SDKInfo.gameBiz(),
            appVersion = SDKInfo.getCallerInfo().gameVersion,
            languageCode = ComboInternal.language,
            porteOSDialog = dialog,
            riskWebviewContainer = riskWebViewContainer,
            vnRealnameWebViewContainer = vnRealnameWebViewContainer,
            googleServerClientId = settings[KEY_GOOGLE_CLIENT_ID].orEmpty(),
            twitterKey = settings[KEY_TWITTER_KEY].orEmpty(),
            twitterClientId = settings[KEY_TWITTER_CLIENT_ID].orEmpty(),
            sdkPassportDomainOS = domain,
            sdkPassportStaticDomainOS = domain,
            autoExchangeToken = settings[KEY_AUTO_EXCHANGE_TOKEN]?.toBoolean() ?: true
        )
        // Set only after init returns, so if init throws, the next call tries again.
        initialized = true
        PassportLogUtil.i("passport initialized, app id $appId", logTag = "passport/init")
    }

    /** The passport is switched on in the settings. */
    fun isEnable(): Boolean = enable

    /** The account SDK has been started. */
    fun isEnableInternal(): Boolean = enable && initialized

    fun getHoyolabAuthorizeKey(): String = authorizeKey

    fun passportAppId(): String = appId

    /**
     * Null until the account SDK has started, so callers cannot open pages before then.
     */
    fun getWebHelper(): IPassportOSWebHelper? = if (isEnableInternal()) webHelper else null
}
