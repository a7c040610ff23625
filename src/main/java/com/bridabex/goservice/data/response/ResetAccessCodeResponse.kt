/*
 * Holds the access code returned by a reset, null when absent.
 */
package com.bridabex.goservice.data.response

data class ResetAccessCodeResponse(
    val accessCode: Int? = null
)
