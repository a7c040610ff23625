/*
 * Declares the single operation the rating view model exposes: it takes a work order id and an
 * UnsatisfactoryModel and returns nothing.
 */
package com.bridabex.goservice.ui.workOrderActions.actionFragments.rateUnsatisfactoryWorkOrderAction

import com.bridabex.goservice.data.model.UnsatisfactoryModel

interface RateUnsatisfactoryWorkOrderContract {

    interface ViewModel {

        fun rateUnsatisfactoryWO(
            workOrderId: Int,
            unsatisfactoryModel: UnsatisfactoryModel
        )
    }
}
