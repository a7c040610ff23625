/*
 * Declares what the create-work-order view model must be able to do: load equipment details,
 * complaint types for an equipment type, and payment details, and reject a work order using a
 * RejectWoModel.
 */
package com.bridabex.goservice.ui.createWorkOrder

import com.bridabex.goservice.data.model.RejectWoModel

interface CreateWorkOrderContract {

    interface ViewModel {
        fun getEquipmentDetails(storeNumber: String, satelliteNumber: Int, storeEquipmentId: Int)
        fun getEquipmentsComplaintTypes(equipmentTypeId: Int)
        /**
         * satelliteNumber is a String here but an Int in getEquipmentDetails.
         */
        fun getPaymentDetails(storeNumber: String, satelliteNumber: String)
        fun rejectWorkOrder(workOrderId: Int, rejectWoModel: RejectWoModel)
    }
}
