/*
 * Holds payment card fields as nullable strings that default to null. Every field except cvv is
 * written under a snake_case JSON key.
 */
package com.bridabex.goservice.data.model

import com.google.gson.annotations.SerializedName

class CardInfo(
    val cvv: String? = null,
    @SerializedName("card_number")
    val cardNumber: String? = null,
    @SerializedName("cardholder_name")
    val cardholderName: String? = null,
    @SerializedName("exp_date_month")
    val expDateMonth: String? = null,
    @SerializedName("exp_date_year")
    val expDateYear: String? = null
)
