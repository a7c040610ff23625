/*
 * Declares the actions a work-order review screen's view model must offer: creating or updating a
 * work order, uploading image files for a work order id, and registering store equipment.
 */
package com.bridabex.goservice.ui.reviewWorkOrder

import com.bridabex.goservice.data.model.CreateWorkOrderModel
import com.bridabex.goservice.data.model.UpdateWorkOrderModel

import java.io.File
import java.util.ArrayList

interface ReviewWorkOrderContract {

    interface ViewModel {
        fun createWorkOrder(createWorkOrderModel: CreateWorkOrderModel)
        fun updateWorkOrder(updateWorkOrderModel: UpdateWorkOrderModel)
        fun addAttachments(workOrderId: Int, withWorkOrder: Boolean, attachments: ArrayList<File>)
        fun addStoreEquipment(fromWorkOrder: Boolean, equipmentModelId: Int, manufacturerId: Int, storeNumber: String, satelliteNumber: Int, serialNumber: String)
    }

}
