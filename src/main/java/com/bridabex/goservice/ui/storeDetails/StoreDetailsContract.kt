/*
 * Declares the store-details view-model call for requesting a settings change.
 */
package com.bridabex.goservice.ui.storeDetails

interface StoreDetailsContract {
    interface ViewModel {
        fun canChangeSettings(storeNumber: String, satelliteNumber: String, checked: Int)
    }
}
