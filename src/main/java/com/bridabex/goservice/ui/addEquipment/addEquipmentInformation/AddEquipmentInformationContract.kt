/*
 * Declares the view model actions for the equipment information screen: loading manufacturers for
 * a type, loading models for a type and manufacturer pair, and saving store equipment.
 */
package com.bridabex.goservice.ui.addEquipment.addEquipmentInformation

interface AddEquipmentInformationContract {
    interface ViewModel {

        fun getManufacturersByEquipType(equipmentTypeId: Int)

        fun getModelsByEquipTypeManufacturer(
            equipmentTypeId: Int,
            manufacturerId: Int
        )

        fun addStoreEquipment(
            fromWorkOrder: Boolean,
            equipmentModelId: Int,
            manufacturerId: Int,
            storeNumber: String,
            satelliteNumber: Int,
            serialNumber: String,
            warrantyActiveDate: String,
            warrantyExpirationDate: String
        )
    }
}
