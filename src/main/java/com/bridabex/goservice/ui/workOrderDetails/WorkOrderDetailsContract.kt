/*
 * Declares the three work-order requests the details screen can make; cancel and retry both take a
 * CancelWorkOrderModel body along with the work order id.
 */
package com.bridabex.goservice.ui.workOrderDetails

import com.bridabex.goservice.data.model.CancelWorkOrderModel

interface WorkOrderDetailsContract {

    interface ViewModel {
        fun refreshWorkOrderDetails(workOrderId: Int)
        fun cancelWorkOrder(workOrderId: Int, cancelWorkOrderModel: CancelWorkOrderModel)
        fun retryWorkOrder(workOrderId: Int, retryWOModel: CancelWorkOrderModel)
    }

}
