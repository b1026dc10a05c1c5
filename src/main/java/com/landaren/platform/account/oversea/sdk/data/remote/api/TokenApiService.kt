/*
 * Declares the Retrofit calls of the token service, each answered as an RxJava Observable of the
 * account server's CommonResponse envelope. The three verify calls are GETs whose whole input
 * travels in the header map, while the exchange and action-ticket calls are POSTs that add a sign
 * header and a request body. Paths are relative, so they resolve against the base URL of the
 * Retrofit instance that creates this interface.
 */
package com.landaren.platform.account.oversea.sdk.data.remote.api

import com.landaren.platform.account.oversea.sdk.data.remote.entity.GetActionTicketBySTokenEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.common.CommonResponse
import com.landaren.platform.account.oversea.sdk.data.remote.entity.token.ExchangeTokenEntity
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.POST

/** Token calls of the account server: exchange, verify and action tickets. Tokens to check go in the Cookie header. */
interface TokenApiService {
    @POST("token/api/get_by_stoken")
    fun getBySToken(
        @HeaderMap headers: Map<String, String>,
        @Header("sign") sign: String,
        @Body body: RequestBody,
    ): Observable<CommonResponse<ExchangeTokenEntity>>

    /**
     * Returns the full Response, so the HTTP status and headers stay readable and a non-2xx answer
     * arrives as an item instead of an error.
     */
    @GET("token/api/verify_stoken")
    fun verifySToken(
        @HeaderMap headers: Map<String, String>,
    ): Observable<Response<CommonResponse<ExchangeTokenEntity>>>

    @GET("token/api/verify_cookie_token")
    fun verifyCookieToken(
        @HeaderMap headers: Map<String, String>,
    ): Observable<CommonResponse<Any>>

    @GET("token/api/verify_ltoken")
    fun verifyLToken(
        @HeaderMap headers: Map<String, String>,
    ): Observable<CommonResponse<Any>>

    @POST("token/api/get_action_ticket_by_stoken")
    fun getActionTicketBySToken(
        @HeaderMap headers: Map<String, String>,
        @Header("sign") sign: String,
        @Body data: RequestBody,
    ): Observable<CommonResponse<GetActionTicketBySTokenEntity>>

    @POST("token/api/get_by_game_token")
    fun getByGameToken(
        @HeaderMap headers: Map<String, String>,
        @Header("sign") sign: String,
        @Body data: RequestBody,
    ): Observable<Response<CommonResponse<ExchangeTokenEntity>>>
}
