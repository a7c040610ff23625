package com.bridabex.goservice.ui.workOrderActions.actionFragments.proposalCostReviewAction

import com.bridabex.goservice.data.response.PaymentDetailsResponse
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/**
 * Subscribes a new observer to each payment-details request. The call runs on a new thread and
 * results arrive on the main thread. The observer is kept in the fragment's compositeDisposable,
 * so it is disposed with the fragment.
 */
class PaymentDetailsConsumer  (internal val fragment: AdditionalCostReviewFragment) : Consumer<Observable<PaymentDetailsResponse>> {

@Throws(Exception::class)
override fun accept(serviceCallInfoObs: Observable<PaymentDetailsResponse>) {
    fragment.compositeDisposable.add(serviceCallInfoObs
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(PaymentDetailsObserver(this)))
}
}
