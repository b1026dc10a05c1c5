/*
 * Declares the verifier's Retrofit calls: creating and reading action tickets, creating auth
 * tickets by SToken, sending and checking email codes and passing risk checks. Every call is a
 * POST with the caller's header map, a sign header and a prepared body. Every call answers with
 * the full Retrofit Response around the CommonResponse envelope, so the status code and response
 * headers stay available to whoever subscribes.
 */
package com.landaren.platform.account.oversea.sdk.data.remote.api

import com.landaren.platform.account.oversea.sdk.data.remote.entity.CreateActionTicketEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.CreateAuthTicketEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.GetActionTicketInfoEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.common.CommonResponse
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.POST

/** Action-ticket and auth-ticket calls of the account server's verifier. */
interface VerifierApi {
    /**
     * A non-2xx status is emitted as a Response rather than failing the Observable, so the
     * subscriber must check both the HTTP status and the retcode.
     */
    @POST("verifier/api/get_action_ticket_info")
    fun getActionTicketInfo(
        @HeaderMap headers: Map<String, String>,
        @Header("sign") sign: String,
        @Body data: RequestBody,
    ): Observable<Response<CommonResponse<GetActionTicketInfoEntity>>>

    @POST("verifier/api/create_auth_ticket_by_stoken")
    fun createAuthTicketBySToken(
        @HeaderMap headers: Map<String, String>,
        @Header("sign") sign: String,
        @Body data: RequestBody,
    ): Observable<Response<CommonResponse<CreateAuthTicketEntity>>>

    /**
     * Its data is a CreateActionTicketEntity whose fields are all nullable with null defaults, so
     * any of them may be missing even on success.
     */
    @POST("verifier/api/create_action_ticket")
    fun createActionTicket(
        @HeaderMap headers: Map<String, String>,
        @Header("sign") sign: String,
        @Body body: RequestBody,
    ): Observable<Response<CommonResponse<CreateActionTicketEntity>>>

    /** Sends the sign-up email code; a success answer's data is an empty object. */
    @POST("verifier/api/create_email_captcha")
    fun createEmailCaptchaByActionTicket(
        @HeaderMap headers: Map<String, String>,
        @Header("sign") sign: String,
        @Body body: RequestBody,
    ): Observable<Response<CommonResponse<Any>>>

    /** Checks the email code against the ticket; a success answer's data is an empty object. */
    @POST("verifier/api/verify_action_ticket")
    fun verifyActionTicket(
        @HeaderMap headers: Map<String, String>,
        @Header("sign") sign: String,
        @Body body: RequestBody,
    ): Observable<Response<CommonResponse<Any>>>

    /** Passes a type-1 risk-verify ticket with the captcha result; a success answer's data is an empty object. */
    @POST("verifier/api/verify_risk_by_captcha")
    fun verifyRiskByCaptcha(
        @HeaderMap headers: Map<String, String>,
        @Header("sign") sign: String,
        @Body body: RequestBody,
    ): Observable<Response<CommonResponse<Any>>>
}
