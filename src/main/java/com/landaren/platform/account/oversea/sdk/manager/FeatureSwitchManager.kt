/*
 * Keeps one SwitchStatusMap for the whole SDK. init sends one request with the product name and
 * PorteOSInfo.appId, and a successful answer replaces the map held in a volatile field. get reads
 * that field. init does not wait for the answer, so a get right after init can still see every
 * switch as unknown.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.LandaDorProducts
import com.landaren.platform.account.oversea.sdk.PorteOSInfo
import com.landaren.platform.account.oversea.sdk.featureswitch.data.entity.SwitchStatusMap
import com.landaren.platform.account.oversea.sdk.featureswitch.data.remote.FeatureSwitchApi
import com.landaren.platform.account.oversea.sdk.internal.shared.extensions.dispatchDefault
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import com.landaren.platform.account.oversea.sdk.internal.shared.network.HttpUtils
import com.landaren.platform.account.oversea.sdk.internal.utils.network.RequestUtils

/**
 * Fetches the product's feature switches from the static-config host once at init and keeps them. Until the answer
 * arrives (or when the fetch fails) every switch is unknown (null).
 */
object FeatureSwitchManager {

    private const val TAG = "FeatureSwitchManager"

    /**
     * Volatile, because the response callback may write it on a different thread from its readers.
     * All nine constructor arguments start as null.
     */
    @Volatile
    private var switchStatusMap = SwitchStatusMap(null, null, null, null, null, null, null, null, null)

    fun init(product: LandaDorProducts) {
        val service = HttpUtils.create(FeatureSwitchApi::class.java, PorteOSInfo.staticConfigUrl)
        // A bad static-config URL makes create return null; init then logs and leaves every switch
        // unknown.
        if (service == null) {
            LogUtils.e("service is null in FeatureSwitchManager.init", tag = TAG, module = Module.API)
            return
        }
        // createHeaders() with no arguments gives an empty map. Calling init again sends another
        // request, and whichever answer arrives last replaces the map.
        service.getFeatureSwitch(RequestUtils.createHeaders(), product.name, PorteOSInfo.appId)
            .dispatchDefault()
            .handleResponse(
                onGetEntitySuccessResponse = { switchStatusMap = it },
                onFailureResponse = {
                    LogUtils.e("fetch feature switch failed: ${it.code} ${it.debugMsg}", tag = TAG, module = Module.API)
                },
            )
    }

    /**
     * Returns the current snapshot. A caller holding it does not see a later replacement.
     */
    fun get(): SwitchStatusMap = switchStatusMap
}
