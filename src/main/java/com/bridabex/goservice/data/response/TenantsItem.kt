package com.bridabex.goservice.data.response

import com.google.gson.annotations.SerializedName

/**
 * One brand (tenant). TenantAdapter.java reads the name through getName().
 */
data class TenantsItem(
    @SerializedName("tenantId")
    val tenantId: String? = null,

    @SerializedName("name")
    val name: String = ""
)
