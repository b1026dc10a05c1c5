/*
 * Decides whether UI 2.0 is shown, and keeps a per-environment A/B test result in local
 * preferences. isUiV2Enable() resolves the flag from the local debug switch first, then the remote
 * feature switch, and otherwise returns false; it never reads the A/B result.
 * fetchABTestFromServer loads the cached result for the current environment into the isUiV2Enable
 * property before it does anything else. It then signs and posts the experiment request and, on
 * success, saves the new value, so the property shows it only after a later fetch. Failures are
 * only logged.
 */
package com.landaren.platform.account.oversea.sdk.manager

import android.content.Context
import com.landaren.platform.account.oversea.sdk.LandaDorProducts
import com.landaren.platform.account.oversea.sdk.PorteOSInfo
import com.landaren.platform.account.oversea.sdk.PorteOSNonUI
import com.landaren.platform.account.oversea.sdk.data.remote.api.ABTestApi
import com.landaren.platform.account.oversea.sdk.debug.SignInDebugHelper
import com.landaren.platform.account.oversea.sdk.internal.shared.extensions.dispatchDefault
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import com.landaren.platform.account.oversea.sdk.internal.shared.network.HttpUtils
import com.landaren.platform.account.oversea.sdk.internal.utils.network.RequestUtils
import com.landaren.platform.utilities.PreferenceUtils
import com.landaren.platform.utilities.md5
import java.io.IOException
import java.security.NoSuchAlgorithmException

object ABTestManager {

    private val TAG = "ABTest Manager"

    private const val FEATURE_AB_TEST_KEY = "ABTest"

    /**
     * Stays null until fetchABTestFromServer runs for a supported product. That run fills it from
     * the cache before the request goes out, so it holds the previous fetch's result, not the one
     * being fetched.
     */
    var isUiV2Enable: Boolean? = null

    /**
     * Arguments are app id, app key, experiment id and scene id, in the order of ABTestConfig's
     * fields.
     */
    private val testEnvAbTestConfig = ABTestConfig(54, "AB_TEST_APP_KEY_TEST_PLACEHOLDER", 459, 81)

    private val prodEnvAbTestConfig = ABTestConfig(56, "AB_TEST_APP_KEY_PROD_PLACEHOLDER", 6477, 140)
    /**
     * 由 Debug Switch (本地缓存), PorteOS Env + Feature Switch Config (远端) 综合决定
     */
    fun isUiV2Enable(): Boolean {
        // The order of branches sets precedence: when the debug switch is on, its value wins even
        // if the feature switch says otherwise.
        return when {
            //  3. Debug Switch 强制以当前为准
            SignInDebugHelper.enableUiSwitch -> {
                LogUtils.d("Ignore AB Result, Enable UI V2: ${SignInDebugHelper.enableUiV2} (true means UI 2.0)", tag = TAG)
                SignInDebugHelper.enableUiV2
            }
            // Comparing with true sends both null and false to the else branch.
            PorteOSNonUI.getFeatureSwitch().isUiV2Enable() == true -> {
                //  2. Porte OS Feature Env & Switch
                LogUtils.d("Feature Switch of ui_v2 is enable: ${PorteOSNonUI.getFeatureSwitch().isUiV2Enable()}", tag = TAG)
                true
            }
            else -> {
                LogUtils.d("Feature Switch of ui_v2 is not enable: ${PorteOSNonUI.getFeatureSwitch().isUiV2Enable()}", tag = TAG)
                false
            }
        }
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun fetchABTestFromServer(product: LandaDorProducts) {
        // Any other product returns before the cache is read, so the isUiV2Enable property keeps
        // whatever it held.
        when (product) {
            LandaDorProducts.DEFAULT,
            LandaDorProducts.HOYOLAB -> {
            } else -> {
                //  Only DEFAULT and HOYOLAB products fetch the AB test.
                return
            }
        }
        val env = PorteOSInfo.env
        isUiV2Enable = loadABTestResultFromLocalCache(env)
        // Only the TEST environment uses the test config; every other environment falls to the
        // production one.
        val abTestConfig = if (env is PorteOsEnvironment.TEST) testEnvAbTestConfig else prodEnvAbTestConfig
        val abTestAppId = abTestConfig.abTestAppId
        val abTestAppKey = abTestConfig.abTestAppKey
        val abTestExperimentId = abTestConfig.abTestExperimentId
        val abTestSceneId = abTestConfig.abTestSceneId
        val deviceId = PorteOSNonUI.getDeviceId()
        val service = HttpUtils.create(ABTestApi::class.java, PorteOSInfo.abTestUrl)
        // Returning here leaves the property set from the cache, with no new result saved.
        if (service == null) {
            LogUtils.e("service is null in fetchABTestFromServer", module = Module.API, path = "porteOSNonUI/service/null")
            return
        }
        // The signed string joins experiment, scene, device id and app key in this fixed order;
        // for TEST it starts with experiment_id=459&scene_id=81&uid=.
        val appSign = md5("experiment_id=${abTestExperimentId}&scene_id=${abTestSceneId}&uid=${deviceId}&key=${abTestAppKey}")
        val params = mutableListOf<Map<String, Any?>>()
        params.add(mutableMapOf("k" to "sys_version", "v" to PorteOSInfo.deviceOs))
        params.add(mutableMapOf("k" to "device_fp", "v" to PorteOSInfo.deviceFP))
        params.add(mutableMapOf("k" to "device_id", "v" to deviceId))
        params.add(mutableMapOf("k" to "device_model", "v" to PorteOSInfo.deviceModel))
        params.add(mutableMapOf("k" to "app_version", "v" to PorteOSInfo.appVersion))
        params.add(mutableMapOf("k" to "passport_app_id", "v" to PorteOSInfo.appId))
        params.add(mutableMapOf("k" to "client_type", "v" to "android"))
        params.add(mutableMapOf("k" to "source_device_id", "v" to PorteOSInfo.sourceDeviceId))
        params.add(mutableMapOf("k" to "device_name", "v" to PorteOSInfo.deviceName))
        params.add(mutableMapOf("k" to "game_biz", "v" to PorteOSInfo.gameBiz))
        params.add(mutableMapOf("k" to "client_type", "v" to "android"))
        params.add(mutableMapOf("k" to "device_model", "v" to PorteOSInfo.deviceModel))
        val payload = hashMapOf(
            "app_id" to abTestAppId,
            "app_sign" to appSign,
            "uid" to deviceId,
            "scene_id" to abTestSceneId,
            "experiment_id" to abTestExperimentId,
            "params" to params,
        )
        // The sign and the body are both built from the same payload map, so any field must be
        // added to payload before these calls.
        val headers = RequestUtils.createHeaders()
        val sign = RequestUtils.createSign(payload)
        val body = RequestUtils.createBody(payload)
        // Only the first experiment in the response counts. A missing experiment, configs or uiV2
        // value saves false. The in-memory property is not updated here.
        service.fetchABTest(headers, sign, body).dispatchDefault().handleResponse(onGetEntitySuccessResponse = {
            val firstExperiment = it.firstOrNull()
            val enableUiV2 = firstExperiment?.configs?.uiV2 ?: false
            LogUtils.d("fetchABTestFromServer: $enableUiV2", tag = TAG)
            saveABTestResultToLocalCache(env, enableUiV2)
        }, onFailureResponse = {
            LogUtils.d("fetchABTestFromServer failed: ${it.message} ${it.code} ${it.debugMsg}", tag = TAG)
        })
    }

    /**
     * The key embeds env's string form, so each environment keeps its own entry. Nothing is saved
     * while applicationContext is null.
     */
    internal fun saveABTestResultToLocalCache(env: PorteOsEnvironment, enableUiV2: Boolean) {
        PorteOSInfo.applicationContext?.let {
            PreferenceUtils.saveBoolean(it, "mihoyo_plat_sdk_porte_os", "ABTest_${env}", enableUiV2)
        }
    }

    /**
     * Returns false when there is no applicationContext or when the read throws; the exception is
     * logged and swallowed.
     */
    private fun loadABTestResultFromLocalCache(env: PorteOsEnvironment): Boolean {
        var res = false
        PorteOSInfo.applicationContext?.let {
            try {
                res = PreferenceUtils.getBoolean(it, "mihoyo_plat_sdk_porte_os", "ABTest_${env}")
            } catch (e: Exception) {
                LogUtils.e("loadABTestResultFromLocalCache failed: ${e.message}", tag = TAG)
            }
        }
        return res
    }

    /**
     * Groups the per-environment constants that fetchABTestFromServer signs and sends.
     */
    private data class ABTestConfig(
        val abTestAppId: Int,
        val abTestAppKey: String,
        val abTestExperimentId: Int,
        val abTestSceneId: Int,
    )
}
