/*
 * Declares the single view-model call that submits a satisfaction rating for a work order.
 */
package com.bridabex.goservice.ui.workOrderActions.actionFragments.rateSatisfactoryWorkOrderAction

import com.bridabex.goservice.data.model.SatisfactoryModel

interface RateSatisfactoryWorkOrderContract {
    interface ViewModel {
        fun rateSatisfactoryWO( workOrderId: Int, satisfactoryModel: SatisfactoryModel)
    }
}
