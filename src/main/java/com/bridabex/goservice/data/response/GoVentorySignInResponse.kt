package com.bridabex.goservice.data.response

import com.google.gson.annotations.SerializedName

/**
 * This data class represents sign in response from Go Ventory API
 */
data class GoVentorySignInResponse(@SerializedName("result")
                                   val result: GoVentorySignInResult? = null,
                                   val status: String? = null
)
