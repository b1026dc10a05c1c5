/*
 * Declares the cross-token POST and a helper that builds the service against PorteOSInfo.apiUrl.
 * The helper reports its own failure to the callback, so a caller that gets null should simply
 * return without calling the callback again.
 */
package com.landaren.platform.account.oversea.sdk.data.remote.api

import com.landaren.platform.account.oversea.sdk.PorteOSInfo
import com.landaren.platform.account.oversea.sdk.data.remote.entity.CrossTokenUrlEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.common.CommonResponse
import com.landaren.platform.account.oversea.sdk.domain.model.AccountSystemException
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.Module
import com.landaren.platform.account.oversea.sdk.internal.shared.network.HttpUtils
import com.landaren.platform.account.oversea.sdk.manager.callback.IGetCrossTokenUrlCallback
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.POST

/** The cross-token call: a destination URL that signs the user in there with the current SToken. */
interface PassportTokenService {
    @POST("token/api/get_cross_token_url")
    fun getCrossTokenUrlBySToken(
        @HeaderMap headers: Map<String, String>,
        @Header("sign") sign: String,
        @Body body: RequestBody,
    ): Observable<Response<CommonResponse<CrossTokenUrlEntity>>>
}

/**
 * The cross-token service on PorteOSInfo.apiUrl, or null after telling [callback] -20002 when it
 * cannot be created.
 */
fun getPassportTokenService(callback: IGetCrossTokenUrlCallback, funcName: String): PassportTokenService? {
    // HttpUtils.create may answer null, and that is the only failure handled here.
    val service = HttpUtils.create(PassportTokenService::class.java, PorteOSInfo.apiUrl)
    if (service == null) {
        LogUtils.e("service is null in $funcName", path = "porteOSNonUI/service/null", module = Module.API)
        // The error is logged with funcName first; then -20002 reaches the callback synchronously,
        // before this function returns.
        callback.onFailure(AccountSystemException(-20002, "sign in api service is null in $funcName"))
    }
    // Null after the failure report, otherwise the created service.
    return service
}
