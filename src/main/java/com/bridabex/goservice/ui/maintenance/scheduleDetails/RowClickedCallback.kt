/*
 * Lets a row adapter hand the tapped equipment type to its host.
 */
package com.bridabex.goservice.ui.maintenance.scheduleDetails

import com.bridabex.goservice.data.response.EquipmentTypesItem

interface RowClickedCallback {
    fun rowClicked(item: EquipmentTypesItem)
}
