/*
 * Each payment-details request emits the repository's Observable for a store and satellite number
 * through a subject that observers subscribe to.
 */
package com.bridabex.goservice.ui.paymentMethods

import androidx.lifecycle.ViewModel

import com.bridabex.goservice.data.network.AppRepository
import com.bridabex.goservice.data.response.PaymentDetailsResponse

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class PaymentMethodsViewModel(private val appRepository: AppRepository) : ViewModel(), PaymentMethodsContract.ViewModel {

    val publishPaymentDetails: PublishSubject<Observable<PaymentDetailsResponse>> =
        PublishSubject.create<Observable<PaymentDetailsResponse>>()

    /**
     * A PublishSubject replays nothing, so subscribers that join after this call miss its
     * emission.
     */
    override fun getPaymentDetails(storeNumber: String, satelliteNumber: String) {
        publishPaymentDetails.onNext(appRepository.getPaymentDetails(storeNumber, satelliteNumber))
    }

}
