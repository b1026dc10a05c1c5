/*
 * Retrofit description of three account POSTs. Each takes caller-built headers, a sign header and
 * a body, and returns an Observable of the raw Response.
 */
package com.landaren.platform.account.oversea.sdk.data.remote.api

import com.landaren.platform.account.oversea.sdk.data.remote.entity.AppLoginByPasswordEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.ReactivateAccountEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.common.CommonResponse
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.POST

/** The calls of the older SignInManager: password sign-in, reactivation and remote sign-out. */
interface SignInApiService {
    /**
     * Same path and entity type as PassportApi.appLoginByPassword.
     */
    @POST("account/api/login_by_password")
    fun signInByPassword(
        @HeaderMap headers: Map<String, String>,
        @Header("sign") sign: String,
        @Body body: RequestBody,
    ): Observable<Response<CommonResponse<AppLoginByPasswordEntity>>>

    /**
     * Same path and entity type as PassportApi.reactivateAccount.
     */
    @POST("account/api/reactivate_account")
    fun reactivateAccount(
        @HeaderMap headers: Map<String, String>,
        @Header("sign") sign: String,
        @Body body: RequestBody,
    ): Observable<Response<CommonResponse<ReactivateAccountEntity>>>

    /**
     * The envelope's type argument is Any, so the data of the sign-out answer is left untyped.
     */
    @POST("account/api/sign_out")
    fun signOut(
        @HeaderMap headers: Map<String, String>,
        @Header("sign") sign: String,
        @Body body: RequestBody,
    ): Observable<Response<CommonResponse<Any>>>
}
