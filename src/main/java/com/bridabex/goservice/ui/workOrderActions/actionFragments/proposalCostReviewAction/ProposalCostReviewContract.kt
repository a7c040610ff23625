/*
 * Declares the view-model calls for reviewing a proposal's additional cost: accepting it,
 * declining it, and loading payment details for a store and satellite number.
 */
package com.bridabex.goservice.ui.workOrderActions.actionFragments.proposalCostReviewAction

import com.bridabex.goservice.data.model.ProposalActionModel

interface ProposalCostReviewContract {
    interface ViewModel {
        fun acceptAdditionalCost(workOrderId: Int, quoteId: Int, proposalActionModel: ProposalActionModel)
        fun declineAdditionalCost(workOrderId: Int, quoteId: Int, proposalActionModel: ProposalActionModel)
        fun getPaymentDetails(storeNumber: String, satelliteNumber: String)
    }
}
