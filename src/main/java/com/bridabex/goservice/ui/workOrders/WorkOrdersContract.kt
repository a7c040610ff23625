/*
 * Declares the work orders view model's single request operation.
 */
package com.bridabex.goservice.ui.workOrders

interface WorkOrdersContract {

    interface ViewModel {

        fun getWorkOrders(storeNumber: String, satelliteNumber: String)

    }

}
