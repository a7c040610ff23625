/*
 * Declares the view model call that loads equipment types for a store.
 */
package com.bridabex.goservice.ui.addEquipment.equipmentTypeSelection

interface AddEquipmentTypeContract {

    interface ViewModel{
        fun getAllEquipmentTypesList(storeNumber: String, satelliteNumber: String)
    }
}
