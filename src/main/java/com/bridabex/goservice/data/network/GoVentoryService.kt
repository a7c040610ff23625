/*
 * Declares the Retrofit endpoints of a second service. These are a sign-in that posts a plain
 * string map as its body, access code resets and license agreement calls, and a tenant list. The
 * reset and license calls each take a token in a BasicAuthentication header plus a free-form
 * parameter map. Every call returns an RxJava Observable.
 */
package com.bridabex.goservice.data.network

import com.bridabex.goservice.data.response.ApproveLicenseResponse
import com.bridabex.goservice.data.response.GetLicenseResponse
import com.bridabex.goservice.data.response.GoVentorySignInResponse
import com.bridabex.goservice.data.response.ResetAccessCodeResponse
import com.bridabex.goservice.data.response.ResetMasterCodeResponse
import com.bridabex.goservice.data.response.TenantsResponse
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.QueryMap

interface GoVentoryService {

    /** Login **/

    @POST("signin")
    fun loginGoVentory(@Body params: Map<String, String>): Observable<GoVentorySignInResponse>

    /** Reset Code **/

    @GET("{masterAccessCode}/ResetMasterAccessCode")
    fun resetMasterAccessCode(@Path("masterAccessCode") masterAccessCode: String,
                              @Header("BasicAuthentication") token: String,
                              @QueryMap jsonObject: Map<String, @JvmSuppressWildcards Any>): Observable<ResetMasterCodeResponse>

    /**
     * Each QueryMap entry becomes a query parameter whose value is converted to text, so the map's
     * keys decide the query string.
     */
    @GET("{storeNumber}/{currentAccessCode}/ResetAccessCode")
    fun resetAccessCode(@Path("storeNumber") storeNumber: String,
                        @Path("currentAccessCode") currentAccessCode: String,
                        @Header("BasicAuthentication") token: String,
                        @QueryMap jsonObject: Map<String, @JvmSuppressWildcards Any>): Observable<ResetAccessCodeResponse>

    @GET("LicenseAgreement")
    fun getLicenseAgreement(@Header("BasicAuthentication") token: String,
                            @QueryMap jsonObject: Map<String, @JvmSuppressWildcards Any>): Observable<GetLicenseResponse>

    /**
     * Uses the same path as getLicenseAgreement, but POST sends the map as the body instead of the
     * query.
     */
    @POST("LicenseAgreement")
    fun userApprovedLicenseAgreement(@Header("BasicAuthentication") token: String,
                                     @Body jsonObject: Map<String, @JvmSuppressWildcards Any>): Observable<ApproveLicenseResponse>

    @GET("tenants")
    fun getTenants(): Observable<TenantsResponse>

}
