package com.bridabex.goservice.data.model

import com.bridabex.goservice.data.response.EquipmentItem
import com.bridabex.goservice.data.response.EquipmentTypesItem

/**
 * Process-wide state shared by every caller. The public vars can be assigned directly, which
 * bypasses the copying setters.
 */
object EquipmentsSingleton {

    var equipmentTypesSingleton: List<EquipmentTypesItem>? = null
    var equipmentsListSingleton: List<EquipmentItem>? = null

    // Set the equipment Types list
    fun setEquipmentsTypesSingletonList(list: List<EquipmentTypesItem>) {
        // Stores a copy, so later changes to the caller's list are not seen here.
        this.equipmentTypesSingleton = list.toMutableList()
    }

    // Set the equipment list
    fun setEquipmentsListSingletonList(list: List<EquipmentItem>) {
        this.equipmentsListSingleton = list.toMutableList()
    }

    // Get a copy of equipment list, or an empty list if none was set
    fun getEquipmentsSingletonList(): List<EquipmentItem>? {
        return if (equipmentsListSingleton==null){
            ArrayList<EquipmentItem>()
        } else {
            equipmentsListSingleton?.toList()
        }
    }

    // Property forms of the accessors above, as the screens use them
    var equipmentsTypesSingletonList: List<EquipmentTypesItem>
        @JvmName("equipmentsTypesSingletonListProperty") get() = equipmentTypesSingleton.orEmpty()
        @JvmName("equipmentsTypesSingletonListProperty") set(value) = setEquipmentsTypesSingletonList(value)
    var equipmentsListSingletonList: List<EquipmentItem>
        @JvmName("equipmentsListSingletonListProperty") get() = equipmentsListSingleton.orEmpty()
        @JvmName("equipmentsListSingletonListProperty") set(value) = setEquipmentsListSingletonList(value)
    val equipmentsSingletonList: List<EquipmentItem>?
        @JvmName("equipmentsSingletonListProperty") get() = getEquipmentsSingletonList()
}
