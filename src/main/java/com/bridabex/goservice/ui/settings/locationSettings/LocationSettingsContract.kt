/*
 * Declares what a location settings view model offers: switching and fetching a store's PO
 * setting, and switching retire or fetching location settings per store and satellite number.
 */
package com.bridabex.goservice.ui.settings.locationSettings

/**
 * Location Settings contract
 */
interface LocationSettingsContract {

    interface ViewModel {
        fun switchPoSetting(storeNumber: String, poSettingEnabled: Int)
        fun switchRetireSetting(storeNumber: String, satelliteNumber: Int, retireSettingEnabled: Int)
        fun getPoSetting(storeNumber: String)
        fun getLocationSetting(storeNumber: String, satelliteNumber: Int)
    }

}
