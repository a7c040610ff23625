/*
 * Declares the request the logs ViewModel must offer its screen.
 */
package com.bridabex.goservice.ui.maintenance.logs

interface MaintenanceLogsContract {
    interface ViewModel {
        fun getEquipmentLogs(storeNumber: String, satelliteNumber: String)
    }
}
