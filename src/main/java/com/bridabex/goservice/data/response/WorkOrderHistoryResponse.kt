package com.bridabex.goservice.data.response

/**
 * Every field defaults to null, so any value may be absent; callers must null-check before use.
 */
data class WorkOrderHistoryResponse(
    val insertedBy: String? = null,
    val storeNumber: String? = null,
    val statusId: Int? = null,
    val statusDisplayName: String? = null,
    val insertedDate: String? = null,
    val actionNote: String? = null,
    val paymentMessage: String? = null,
    val details: HistoryDetails? = null
) {
    // Declared in the body so it stays out of equals, hashCode and copy
    var isExpanded: Boolean = false
}
