/*
 * Retrofit description of the experiment fetch: one POST whose extra headers, sign header and body
 * come from the caller, answered as an RxJava Observable of the raw Response.
 */
package com.landaren.platform.account.oversea.sdk.data.remote.api

import com.landaren.platform.account.oversea.sdk.data.remote.entity.ABTestEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.common.CommonResponse
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.POST

/** The A/B test service (PorteOSInfo.abTestUrl): the experiments this device is in. */
interface ABTestApi {
    /**
     * The answer wraps a list of experiment entities in the common response envelope.
     */
    @POST("abtest/api/experiments")
    fun fetchABTest(
        @HeaderMap headers: Map<String, String>,
        @Header("sign") sign: String,
        @Body body: RequestBody,
    ): Observable<Response<CommonResponse<List<ABTestEntity>>>>
}
