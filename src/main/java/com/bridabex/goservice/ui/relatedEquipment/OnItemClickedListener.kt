/*
 * Callback through which a list row reports the tapped store equipment item.
 */
package com.bridabex.goservice.ui.relatedEquipment

import com.bridabex.goservice.data.response.StoreEquipmentItem

interface OnItemClickedListener {
    fun onItemClicked(equipment: StoreEquipmentItem)
}
