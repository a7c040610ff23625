/*
 * Declares the single request the equipment history view model must accept, keyed by equipment id.
 */
package com.bridabex.goservice.ui.equipmentHistory

interface EquipmentHistoryContract {
    interface ViewModel {
        fun getEquipmentHistory(equipmentId: Int)
    }
}
