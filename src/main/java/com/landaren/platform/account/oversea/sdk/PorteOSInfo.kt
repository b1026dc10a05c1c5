/*
 * Process-wide holder of SDK configuration and device details, kept as mutable global fields that
 * setConfig fills and the rest of the SDK reads. setConfig copies its arguments, resolves each
 * host URL from an override domain or the environment default, collects device details, optionally
 * starts device fingerprint generation, registers the fingerprint change listener, rebuilds the
 * common request headers and adds a network diagnostic interceptor to HttpUtils.
 * requestCommonHeader is a snapshot that only changes when updateCommonHeader runs, which
 * setConfig and onLanguageCodeChange both do. Until setConfig runs, most string fields are empty
 * and the nullable callbacks are null.
 */
package com.landaren.platform.account.oversea.sdk

import android.content.Context
import com.landaren.platform.account.oversea.sdk.internal.diagnostic.DiagnosticNetworkInfoInterceptor
import com.landaren.platform.account.oversea.sdk.internal.shared.devicefp.DeviceFPSafeHolder
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import com.landaren.platform.account.oversea.sdk.internal.shared.network.HttpUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.utils.DeviceUtils
import com.landaren.platform.account.oversea.sdk.manager.PorteOsEnvironment
import com.landaren.platform.account.oversea.sdk.manager.callback.IExtendedTrackingParamProvider
import com.landaren.platform.account.oversea.sdk.manager.callback.ISignInInterceptor
import com.landaren.platform.sdk.devicefp.ConfigBuilder
import java.net.URLEncoder

object PorteOSInfo {

    var product: LandaDorProducts = LandaDorProducts.DEFAULT

    var appId: String = ""

    var env: PorteOsEnvironment = PorteOsEnvironment.PROD

    var gameBiz: String = ""

    var appVersion: String = ""

    /**
     * The private setter forces language changes through setConfig or onLanguageCodeChange, and
     * both of them rebuild the header map.
     */
    var languageCode: String = ""
        private set

    var twitterKey: String = ""

    var twitterClientId: String = ""

    var googleServerClientId: String = ""

    /**
     * Holds the PorteOSNonUI default until setConfig overwrites it with the caller's timeout.
     */
    var httpTimeoutMillis: Int = PorteOSNonUI.DEFAULT_TIME_OUT_MILLIS

    var apiUrl: String = ""

    var boxUrl: String = ""

    var abTestUrl: String = ""

    var dataUploadUrl: String = ""

    var staticConfigUrl: String = ""

    var webUrl: String = ""

    /**
     * updateCommonHeader replaces this with a new map rather than editing it, so it stays empty
     * until the first rebuild.
     */
    var requestCommonHeader: Map<String, String> = mutableMapOf()

    /**
     * Read once when this object is first used, then kept current by DeviceFingerprintChangeListener.
     */
    var deviceFP: String = DeviceUtils.getDeviceFP()
        internal set

    var deviceID: String = ""

    var deviceName: String = ""

    var deviceModel: String = ""

    var deviceOs: String = ""

    var sciX: Int = 0

    var sciY: Int = 0

    var sourceDeviceId: String = ""

    var isp: String = ""

    var packageName: String = ""

    /**
     * Same value as PorteOSConst.CLIENT_TYPE_ANDROID; it is sent as x-rpc-client_type and passed
     * as the fingerprint platform, in both cases as the text "2".
     */
    const val platform = 2

    var applicationContext: Context? = null

    var signInInterceptor: ISignInInterceptor? = null

    var extraTrackingParamProvider: IExtendedTrackingParamProvider? = null

    // 是否自动兑换 token
    var autoExchangeToken = false

    // 历史账号最大记录数，默认最多存储10条记录
    var maxHistoryCount = 10

    var porteOSDialog: IPorteOSDialog? = null

    var riskWebviewContainer: IPorteOSRiskWebViewContainer? = null

    var vnRealnameWebViewContainer: IPorteOSVNRealnameWebViewContainer? = null

    // 是否开启极验V4，默认false；开启后请求头 x-rpc-aigis_v4 = true
    private var enableGeeTest4: Boolean = false

    // WebView 主题（网页白天/黑夜模式），默认 LIGHT
    var webviewTheme: WebviewTheme = WebviewTheme.LIGHT

    @Suppress("LongParameterList", "ComplexMethod")
    fun setConfig(
        context: Context,
        appId: String,
        env: PorteOsEnvironment,
        gameBiz: String,
        appVersion: String,
        languageCode: String,
        googleServerClientId: String,
        twitterKey: String,
        twitterClientId: String,
        sourceDeviceId: String,
        httpTimeoutMillis: Int,
        interceptor: ISignInInterceptor?,
        extraTrackingParamProvider: IExtendedTrackingParamProvider?,
        maxHistoryCount: Int,
        porteOSDialog: IPorteOSDialog,
        riskWebviewContainer: IPorteOSRiskWebViewContainer,
        vnRealnameWebViewContainer: IPorteOSVNRealnameWebViewContainer?,
        deviceId: String?,
        shouldInitDeviceFP: Boolean,
        product: LandaDorProducts,
        sdkPassportDomainOS: String,
        sdkPassportStaticDomainOS: String,
        autoExchangeToken: Boolean = false,
        enableGeeTest4: Boolean = false,
        webviewTheme: WebviewTheme = WebviewTheme.LIGHT
    ) {
        // The application context is stored so that this long-lived object holds no reference to a
        // shorter-lived Activity context.
        this.applicationContext = context.applicationContext
        this.appId = appId
        this.env = env
        this.gameBiz = gameBiz
        this.appVersion = appVersion
        this.languageCode = languageCode
        this.twitterKey = twitterKey
        this.twitterClientId = twitterClientId
        this.googleServerClientId = googleServerClientId
        this.httpTimeoutMillis = httpTimeoutMillis
        this.signInInterceptor = interceptor
        this.sourceDeviceId = sourceDeviceId
        this.extraTrackingParamProvider = extraTrackingParamProvider
        this.porteOSDialog = porteOSDialog
        this.riskWebviewContainer = riskWebviewContainer
        this.vnRealnameWebViewContainer = vnRealnameWebViewContainer
        // A non-empty sdkPassportDomainOS replaces the API, box, A/B test and report hosts all at
        // once; when it is empty, each host falls back to its own environment value, for example
        // env.apiHost.
        this.apiUrl = sdkPassportDomainOS.ifEmpty { env.apiHost }
        this.boxUrl = sdkPassportDomainOS.ifEmpty { env.boxHost }
        this.abTestUrl = sdkPassportDomainOS.ifEmpty { env.abTestHost }
        this.dataUploadUrl = sdkPassportDomainOS.ifEmpty { env.reportHost }
        this.staticConfigUrl = sdkPassportStaticDomainOS.ifEmpty { env.staticConfigHost }
        this.webUrl = sdkPassportStaticDomainOS.ifEmpty { env.webHost }
        this.packageName = context.applicationContext.packageName
        this.maxHistoryCount = maxHistoryCount
        this.product = product
        this.autoExchangeToken = autoExchangeToken
        this.enableGeeTest4 = enableGeeTest4
        this.webviewTheme = webviewTheme
        // A null or empty deviceId both fall back to DeviceUtils.getDeviceID, so only a non-empty
        // caller value is kept.
        deviceID = deviceId?.ifEmpty { DeviceUtils.getDeviceID(context) } ?: DeviceUtils.getDeviceID(context)
        deviceModel = DeviceUtils.getDeviceModel()
        deviceName = DeviceUtils.getDeviceName(context)
        deviceOs = DeviceUtils.getDeviceVersion()
        isp = DeviceUtils.getOperatorType(context)
        sciX = DeviceUtils.getScreenResolutionX(context)
        sciY = DeviceUtils.getScreenResolutionY(context)
        // The fingerprint config reads gameBiz, deviceID, sourceDeviceId and env, so those must be
        // assigned above first.
        if (shouldInitDeviceFP) {
            initDeviceFP(context)
        }
        // The listener is registered even when shouldInitDeviceFP is false; if getInstance returns
        // null, the registration is skipped without an error.
        listenerOnDeviceFingerprintChange()

        // The header map is built here, after deviceID, languageCode and the other fields are
        // assigned, so it carries this call's values; deviceFP is whatever the field holds at this
        // moment.
        updateCommonHeader()

        // attach network info interceptor
        HttpUtils.addInterceptor(DiagnosticNetworkInfoInterceptor())
    }

    /**
     * Updates the language and rebuilds the header map at once, so later requests that read
     * requestCommonHeader send the new x-rpc-language.
     */
    fun onLanguageCodeChange(languageCode: String) {
        this.languageCode = languageCode
        updateCommonHeader()
    }

    /**
     * getInstance is called for each step and a null result skips that step; any exception is
     * logged instead of thrown, so setConfig still goes on to register the listener and build the
     * headers.
     */
    private fun initDeviceFP(context: Context) {
        try {
            DeviceFPSafeHolder.getInstance()?.init(context)
            DeviceFPSafeHolder.getInstance()?.setLogger(InitDeviceFpLogger())
            DeviceFPSafeHolder.getInstance()?.generateWithConfig(
                ConfigBuilder(gameBiz)
                    .deviceId(deviceID)
                    .platform(platform.toString())
                    .sourceDeviceId(sourceDeviceId)
                    .env(env.toDeviceFpEnv())
                    .build()
            )
        } catch (e: Exception) {
            LogUtils.e(
                "init device fp failed: ${e.message}",
                module = Module.API,
                tag = "porteOSNonUI/deviceFp/init"
            )
        }
    }

    private fun listenerOnDeviceFingerprintChange() {
        DeviceFPSafeHolder.getInstance()?.registerFingerprintChangeListener(DeviceFingerprintChangeListener())
    }

    /**
     * Each value is URL-encoded as UTF-8 so that non-ASCII text, such as a device name, can go
     * into a header; for example, "My Phone" becomes "My+Phone".
     */
    internal fun updateCommonHeader() {
        requestCommonHeader = mutableMapOf<String, String>().apply {
            put("x-rpc-game_biz", URLEncoder.encode(gameBiz, "utf-8"))
            put("x-rpc-app_id", URLEncoder.encode(this@PorteOSInfo.appId, "utf-8"))
            put("x-rpc-app_version", URLEncoder.encode(this@PorteOSInfo.appVersion, "utf-8"))
            put("x-rpc-device_id", URLEncoder.encode(deviceID, "utf-8"))
            put("x-rpc-device_fp", URLEncoder.encode(deviceFP, "utf-8"))
            put("x-rpc-device_model", URLEncoder.encode(deviceModel, "utf-8"))
            put("x-rpc-device_os", URLEncoder.encode(deviceOs, "utf-8"))
            put("x-rpc-device_name", URLEncoder.encode(deviceName, "utf-8"))
            // The client type is made only of digits, so it is put in as is without encoding.
            put("x-rpc-client_type", platform.toString())
            put("x-rpc-sdk_version", URLEncoder.encode(PorteOSConst.SDK_VERSION, "utf-8"))
            put("x-rpc-language", URLEncoder.encode(languageCode, "utf-8"))
            put("x-rpc-package_name", URLEncoder.encode(packageName, "utf-8"))

            // The aigis header is added only when enabled; otherwise the key is left out of the
            // map rather than set to false.
            if (enableGeeTest4) {
                put("x-rpc-aigis_v4", "true")
            }
        }
    }
}
