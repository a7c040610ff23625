/*
 * Holds one history entry for a piece of equipment. Every field is a nullable string that defaults
 * to null.
 */
package com.bridabex.goservice.data.response

data class EquipmentHistoryResponse(
    val displayMessage: String? = null,
    val serialNumber: String? = null,
    val actionMessage: String? = null,
    val actionDate: String? = null,
    val userName: String? = null
)
