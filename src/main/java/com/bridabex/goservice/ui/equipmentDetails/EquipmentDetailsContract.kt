/*
 * Declares the view-model operations the equipment details screen drives: loading details by store
 * number, satellite number and store equipment id, creating or deleting a QR code, and moving or
 * retiring equipment, each with its request model.
 */
package com.bridabex.goservice.ui.equipmentDetails

import com.bridabex.goservice.data.model.DeleteQrModel
import com.bridabex.goservice.data.model.GenerateQrModel
import com.bridabex.goservice.data.model.MoveEquipmentModel
import com.bridabex.goservice.data.model.RetireEquipmentModel

interface EquipmentDetailsContract {
    interface ViewModel {
        fun getEquipmentDetails(storeNumber: String, satelliteNumber: Int, storeEquipmentId: Int)
        fun generateQr(body: GenerateQrModel)
        fun deleteQr(body: DeleteQrModel)
        fun moveEquipment(storeEquipmentId: Int, moveEquipmentModel: MoveEquipmentModel)
        fun retireEquipment(storeEquipmentId: Int, retireEquipmentModel: RetireEquipmentModel)
    }
}
