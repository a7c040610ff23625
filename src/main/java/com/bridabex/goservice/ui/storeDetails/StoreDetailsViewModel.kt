/*
 * Turns each settings-change request into a repository Observable and pushes that Observable, not
 * its result, through a PublishSubject. A PublishSubject drops items emitted before anyone
 * subscribes, so observers must subscribe to publishCanChangeSettings before canChangeSettings is
 * called, then subscribe to the inner Observable themselves.
 */
package com.bridabex.goservice.ui.storeDetails

import androidx.lifecycle.ViewModel
import com.bridabex.goservice.data.network.AppRepository
import com.bridabex.goservice.data.response.SuccessResponse
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class StoreDetailsViewModel(private val appRepository: AppRepository) : ViewModel(),
    StoreDetailsContract.ViewModel {

    var publishCanChangeSettings: PublishSubject<Observable<SuccessResponse>> =
        PublishSubject.create()

    override fun canChangeSettings(storeNumber: String, satelliteNumber: String, checked: Int) {
        publishCanChangeSettings.onNext(
            appRepository.canChangeSettings(
                storeNumber,
                satelliteNumber,
                checked,
            )
        )
    }

}
