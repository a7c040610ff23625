/*
 * Combines card details and a billing address into one request body under the Gson keys
 * billing_address and card_info.
 */
package com.bridabex.goservice.data.model

import com.google.gson.annotations.SerializedName

class CreditCardModel(
    val replace: Boolean? = null,
    @SerializedName("billing_address")
    val billingAddress: BillingAddress? = null,
    @SerializedName("card_info")
    val cardInfo: CardInfo? = null
)
