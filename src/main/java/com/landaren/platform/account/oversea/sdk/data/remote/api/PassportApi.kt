/*
 * Retrofit interface for the account endpoints, all POSTs relative to the base URL the service is
 * created with. Each returns a cold RxJava Observable of the full Response, so nothing is sent
 * until subscription. Callers see the HTTP status as well as the common envelope around the typed
 * entity.
 */
package com.landaren.platform.account.oversea.sdk.data.remote.api

import com.landaren.platform.account.oversea.sdk.data.remote.entity.AppLoginByAuthTicketEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.AppLoginByPasswordEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.AppLoginByThirdPartyEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.BindThirdPartyBySTokenEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.ReactivateAccountEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.RegisterByEmailEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.RegisterByThirdPartyEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.common.CommonResponse
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.POST

/**
 * Sign-in, register, reactivate and bind calls of the account server (PorteOSInfo.apiUrl). Each takes
 * the headers of RequestUtils.createHeaders, the sign and the JSON body of the same params.
 */
interface PassportApi {
    /**
     * Password sign-in; this path and entity type match SignInApiService.signInByPassword.
     */
    @POST("account/api/login_by_password")
    fun appLoginByPassword(
        @HeaderMap headers: Map<String, String>,
        @Header("sign") sign: String,
        @Body body: RequestBody,
    ): Observable<Response<CommonResponse<AppLoginByPasswordEntity>>>

    /**
     * Sign-in with a third-party credential.
     */
    @POST("account/api/login_by_thirdparty")
    fun appLoginByThirdParty(
        @HeaderMap headers: Map<String, String>,
        @Header("sign") sign: String,
        @Body body: RequestBody,
    ): Observable<Response<CommonResponse<AppLoginByThirdPartyEntity>>>

    /**
     * Sign-in with an auth ticket.
     */
    @POST("account/api/login_by_auth_ticket")
    fun appLoginByAuthTicket(
        @HeaderMap headers: Map<String, String>,
        @Header("sign") sign: String,
        @Body body: RequestBody,
    ): Observable<Response<CommonResponse<AppLoginByAuthTicketEntity>>>

    /**
     * Reactivates an account; this path and entity type match SignInApiService.reactivateAccount.
     */
    @POST("account/api/reactivate_account")
    fun reactivateAccount(
        @HeaderMap headers: Map<String, String>,
        @Header("sign") sign: String,
        @Body body: RequestBody,
    ): Observable<Response<CommonResponse<ReactivateAccountEntity>>>

    /**
     * Binds a third party to the account identified by an SToken.
     */
    @POST("account/api/bind_thirdparty_by_stoken")
    fun bindThirdPartyBySToken(
        @HeaderMap headers: Map<String, String>,
        @Header("sign") sign: String,
        @Body body: RequestBody,
    ): Observable<Response<CommonResponse<BindThirdPartyBySTokenEntity>>>

    /**
     * Creates an account from a third-party credential.
     */
    @POST("account/api/register_by_thirdparty")
    fun registerByThirdParty(
        @HeaderMap headers: Map<String, String>,
        @Header("sign") sign: String,
        @Body body: RequestBody,
    ): Observable<Response<CommonResponse<RegisterByThirdPartyEntity>>>

    /**
     * Creates an account from an email address.
     */
    @POST("account/api/register_by_email")
    fun registerByEmail(
        @HeaderMap headers: Map<String, String>,
        @Header("sign") sign: String,
        @Body body: RequestBody,
    ): Observable<Response<CommonResponse<RegisterByEmailEntity>>>
}
