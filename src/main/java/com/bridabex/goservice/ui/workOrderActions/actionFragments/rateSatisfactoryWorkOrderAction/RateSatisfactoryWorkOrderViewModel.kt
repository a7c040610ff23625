/*
 * Passes a satisfaction rating to AppRepository and emits the returned Observable on
 * publishSatisfiedWo. RateSatisfactoryWorkOrderFragment subscribes to that Observable, which runs
 * the request.
 */
package com.bridabex.goservice.ui.workOrderActions.actionFragments.rateSatisfactoryWorkOrderAction

import androidx.lifecycle.ViewModel
import com.bridabex.goservice.data.model.SatisfactoryModel
import com.bridabex.goservice.data.network.AppRepository
import com.bridabex.goservice.data.response.SuccessWorkOrderActionResponse
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class RateSatisfactoryWorkOrderViewModel : ViewModel, RateSatisfactoryWorkOrderContract.ViewModel {

    private val appRepository: AppRepository
    /**
     * Holds nothing between calls, so a rating published before the fragment subscribes is
     * dropped.
     */
    var publishSatisfiedWo: PublishSubject<Observable<SuccessWorkOrderActionResponse>> = PublishSubject.create()

    constructor(_appRepository: AppRepository) {
        appRepository = _appRepository
    }

    override fun rateSatisfactoryWO(workOrderId: Int, satisfactoryModel: SatisfactoryModel) {
        publishSatisfiedWo.onNext(appRepository.rateSatisfactoryWO(workOrderId, satisfactoryModel))
    }
}
