/*
 * Lets the equipment type grid report which type was tapped.
 */
package com.bridabex.goservice.ui.equipmentSearch

import com.bridabex.goservice.data.response.EquipmentTypesItem

interface EquiTypeGridCallback {
    fun equiTypeSelectedFromGrid(equiType: EquipmentTypesItem)
}
