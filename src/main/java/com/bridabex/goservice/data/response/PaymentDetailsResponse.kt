/*
 * Wraps a payment result read from JSON key "result", plus a success flag.
 */
package com.bridabex.goservice.data.response

import com.google.gson.annotations.SerializedName

data class PaymentDetailsResponse(
    @SerializedName("result")
    val paymentResult: PaymentResult? = null,
    val success: Boolean = false
)
