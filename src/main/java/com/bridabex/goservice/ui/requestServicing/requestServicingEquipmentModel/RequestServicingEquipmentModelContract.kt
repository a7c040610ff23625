/*
 * Declares the one call a view model offers to load equipment models by type.
 */
package com.bridabex.goservice.ui.requestServicing.requestServicingEquipmentModel

interface RequestServicingEquipmentModelContract {
    
    interface ViewModel {

        fun getEquipmentTypeModelsList(storeNumber: String, satelliteNumber: String, equipTypeId: Int)
        
    }
    
}
