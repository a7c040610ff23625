package com.bridabex.goservice.ui.workOrderActions.actionFragments.proposalCostReviewAction

import com.bridabex.goservice.data.response.PaymentDetailsResponse
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/**
 * Subscribes a new observer to each payment-details request. The call runs on a new thread and
 * results arrive on the main thread.
 */
class PaymentDetailsConsumer  (internal val fragment: AdditionalCostReviewFragment) : Consumer<Observable<PaymentDetailsResponse>> {

@Throws(Exception::class)
override fun accept(serviceCallInfoObs: Observable<PaymentDetailsResponse>) {
    serviceCallInfoObs
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(PaymentDetailsObserver(this))
}
}
