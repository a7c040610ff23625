/*
 * Holds a billing address as nullable strings defaulting to null. Gson uses the property names as
 * keys, except for phone_number and zip_code.
 */
package com.bridabex.goservice.data.model

import com.google.gson.annotations.SerializedName

class BillingAddress(
    val country: String? = null,
    val city: String? = null,
    val street: String? = null,
    @SerializedName("phone_number")
    val phoneNumber: String? = null,
    val state: String? = null,
    val email: String? = null,
    @SerializedName("zip_code")
    val zipCode: String? = null
)
