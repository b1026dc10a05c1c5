/*
 * Declares the Retrofit call that fetches the feature switches. RxJava wraps the raw Response, so
 * callers see the HTTP status as well as the CommonResponse envelope.
 */
package com.landaren.platform.account.oversea.sdk.featureswitch.data.remote

import com.landaren.platform.account.oversea.sdk.data.remote.entity.common.CommonResponse
import com.landaren.platform.account.oversea.sdk.featureswitch.data.entity.SwitchStatusMap
import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Query

/**
 * Feature switches of the static config, served from PorteOSInfo.staticConfigUrl.
 */
interface FeatureSwitchApi {
    /**
     * This path is relative to the Retrofit base URL. Product and app_id go in the query string,
     * and the caller supplies every header.
     */
    @GET("static/feature_switch")
    fun getFeatureSwitch(
        @HeaderMap headers: Map<String, String>,
        @Query("product") product: String,
        @Query("app_id") appId: String,
    ): Observable<Response<CommonResponse<SwitchStatusMap>>>
}
