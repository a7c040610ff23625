/*
 * Reports a tapped row's item; the receiver checks its type.
 */
package com.bridabex.goservice.ui.equipmentSearch

interface RowClickedCallback{
    fun rowClicked(item: Any?)
}
