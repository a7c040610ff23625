/*
 * Declares the two requests the equipment-type view model serves: loading all types and looking up
 * scanned QR text.
 */
package com.bridabex.goservice.ui.requestServicing.requestServicingEquipmentType

interface RequestServicingEquipmentTypeContract {

    interface ViewModel {

        fun getAllEquipmentTypesList(storeNumber: String, satelliteNumber: String)

        fun getQRInfo(storeNumber: String, satelliteNumber: String, qrText: String)
    }
}
