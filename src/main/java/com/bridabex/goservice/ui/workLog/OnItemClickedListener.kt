/*
 * Callback the equipment adapter calls with a tapped row's position and item.
 */
package com.bridabex.goservice.ui.workLog

import com.bridabex.goservice.data.response.StoreEquipmentItem

interface OnItemClickedListener {
    fun onItemClicked(position: Int, equipment: StoreEquipmentItem)
}
