/*
 * Holds a payment response's card list and card limit, both nullable, null by default.
 */
package com.bridabex.goservice.data.response

import com.google.gson.annotations.SerializedName

data class PaymentResult(val cards: List<CardsItem?>? = null,
                         @SerializedName("max_allowed_card_count") val maxAllowedCardCount: Int? = null)
