/*
 * Declares the two requests the search screen's view model takes: loading a store's equipment list
 * and looking up scanned QR text.
 */
package com.bridabex.goservice.ui.equipmentSearch

interface SearchActivityContract {

    interface ViewModel{
        fun getEquipmentsList(storeNumber: String,satelliteNumber: String)
        fun getQRInfo(storeNumber: String,satelliteNumber: String,qrText: String)
    }
}
