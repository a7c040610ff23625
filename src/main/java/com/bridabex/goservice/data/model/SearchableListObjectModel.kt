/*
 * Holds a searchable list entry whose text form is its name, or empty when custom.
 */
package com.bridabex.goservice.data.model

data class SearchableListObjectModel (
    val objectId: Int = -1,
    var name: String = "",
    val isCustom: Boolean = false
)
{
    override fun toString(): String {
        if(!isCustom)
            return name
        return ""
    }
}
