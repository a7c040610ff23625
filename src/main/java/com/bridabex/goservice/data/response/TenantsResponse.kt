package com.bridabex.goservice.data.response

import com.google.gson.annotations.SerializedName

/**
 * Reply of the GoVentory "tenants" call. The list sits under the "result" key, as in
 * GoVentorySignInResponse.
 */
data class TenantsResponse(
    @SerializedName("result")
    val tenantResult: TenantsResult? = null
)
