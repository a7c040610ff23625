/*
 * Holds the master access code and token from a reset, null when absent.
 */
package com.bridabex.goservice.data.response

data class ResetMasterCodeResponse(
    val masterAccessCode: Int? = null,
    val masterToken: String? = null
)
