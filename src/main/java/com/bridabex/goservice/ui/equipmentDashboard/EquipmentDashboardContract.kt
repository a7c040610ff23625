/*
 * Declares the single operation a dashboard view model must offer: requesting equipment for a
 * store and satellite.
 */
package com.bridabex.goservice.ui.equipmentDashboard

interface EquipmentDashboardContract {
    interface ViewModel {
        fun getEquipmentsList(storeNumber: String, satelliteNumber: String)
    }

}
