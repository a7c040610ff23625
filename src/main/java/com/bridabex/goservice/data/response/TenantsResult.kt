package com.bridabex.goservice.data.response

import com.google.gson.annotations.SerializedName

/**
 * The "result" object of TenantsResponse: the brands (tenants) the user can sign in to.
 */
data class TenantsResult(
    @SerializedName("tenants")
    val tenants: List<TenantsItem>? = null
)
