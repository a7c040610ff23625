package com.bridabex.goservice.ui.workOrderHistory

interface WorkOrderHistoryContract {
    interface ViewModel {

        /**
         * Get Work Order's History Service
         */
        fun getHistory(workOrderId: Int)
    }
}
