/*
 * Forwards cost-review actions and payment-detail lookups to AppRepository. Each returned
 * Observable is pushed onto its own PublishSubject for the screen to subscribe to. Accept and
 * decline use separate subjects, so an observer can tell which action a response belongs to.
 */
package com.bridabex.goservice.ui.workOrderActions.actionFragments.proposalCostReviewAction

import androidx.lifecycle.ViewModel
import com.bridabex.goservice.data.model.ProposalActionModel
import com.bridabex.goservice.data.network.AppRepository
import com.bridabex.goservice.data.response.PaymentDetailsResponse
import com.bridabex.goservice.data.response.SuccessWorkOrderActionResponse
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class ProposalCostReviewViewModel: ViewModel, ProposalCostReviewContract.ViewModel {

    private val appRepository: AppRepository
    /**
     * A PublishSubject keeps no history, so an Observable emitted before anything subscribes is
     * lost.
     */
    var publishAcceptWo: PublishSubject<Observable<SuccessWorkOrderActionResponse>> = PublishSubject.create()
    var publishDeclineWo: PublishSubject<Observable<SuccessWorkOrderActionResponse>> = PublishSubject.create()
    val publishPaymentDetails: PublishSubject<Observable<PaymentDetailsResponse>> = PublishSubject.create()

    constructor(_appRepository: AppRepository) {
        appRepository = _appRepository
    }

    override fun declineAdditionalCost(workOrderId: Int, quoteId: Int, proposalActionModel: ProposalActionModel) {
        // Accept and decline call the same repository method with the same kinds of arguments.
        // Whatever tells the two apart must therefore be carried in proposalActionModel or the
        // ids.
        publishDeclineWo.onNext(appRepository.acceptDeclineAdditionalCost(workOrderId, quoteId, proposalActionModel))
    }

    override fun acceptAdditionalCost(workOrderId: Int, quoteId: Int, proposalActionModel: ProposalActionModel) {
        publishAcceptWo.onNext(appRepository.acceptDeclineAdditionalCost(workOrderId, quoteId, proposalActionModel))
    }

    override fun getPaymentDetails(storeNumber: String, satelliteNumber: String) {
        publishPaymentDetails.onNext(appRepository.getPaymentDetails(storeNumber,satelliteNumber))
    }
}
