/*
 * Describes a complaint type. toString returns only name, not displayName, wherever the object is
 * shown as text.
 */
package com.bridabex.goservice.data.response

data class ComplaintTypeResponse(
    val complaintTypeId: Int = -1,
    val name: String = "",
    val isCustom: Boolean = false,
    val displayName: String = ""
) {
    override fun toString(): String {
        return name
    }
}
