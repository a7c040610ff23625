/*
 * Declares the two dashboard requests: a store's work orders, and one order's details.
 */
package com.bridabex.goservice.ui.workOrderDashboard

interface WoDashboardContract {

    interface ViewModel {
        fun getWorkOrders(storeNumber: String, satelliteNumber: String)
        fun getWorkOrderDetails(workOrderId: Int)
    }
}
