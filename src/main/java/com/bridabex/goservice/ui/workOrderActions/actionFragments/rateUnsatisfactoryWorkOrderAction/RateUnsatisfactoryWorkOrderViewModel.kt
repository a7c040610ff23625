/*
 * Turns each rating call into a repository stream and publishes that stream without subscribing to
 * it. The subscriber chooses the threading and receives the result.
 */
package com.bridabex.goservice.ui.workOrderActions.actionFragments.rateUnsatisfactoryWorkOrderAction

import androidx.lifecycle.ViewModel

import com.bridabex.goservice.data.model.UnsatisfactoryModel
import com.bridabex.goservice.data.network.AppRepository
import com.bridabex.goservice.data.response.SuccessWorkOrderActionResponse

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class RateUnsatisfactoryWorkOrderViewModel(private val appRepository: AppRepository) : ViewModel(),
    RateUnsatisfactoryWorkOrderContract.ViewModel {

    /**
     * Emits streams rather than results. A call made while nothing subscribes is dropped, because
     * a PublishSubject does not replay.
     */
    var publishUnsatisfiedWo: PublishSubject<Observable<SuccessWorkOrderActionResponse>> = PublishSubject.create()

    override fun rateUnsatisfactoryWO(
        workOrderId: Int,
        unsatisfactoryModel: UnsatisfactoryModel
    ) {
        publishUnsatisfiedWo.onNext(
            appRepository.rateUnsatisfactoryWO(
                workOrderId,
                unsatisfactoryModel
            )
        )
    }
}
