/*
 * Turns each request for owned stores into a repository Observable and pushes that Observable, not
 * its response, through a PublishSubject. Because a PublishSubject drops items sent before
 * subscription, observers must subscribe to publishListOfStoresOwned before listOfStoresOwned is
 * called, then subscribe to the inner Observable.
 */
package com.bridabex.goservice.ui.storeList

import androidx.lifecycle.ViewModel
import com.bridabex.goservice.data.network.AppRepository
import com.bridabex.goservice.data.response.ListOfStoresOwnedResponse
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class StoreListViewModel(private val appRepository: AppRepository) : ViewModel(),
    StoreListContract.ViewModel {

    var publishListOfStoresOwned: PublishSubject<Observable<ListOfStoresOwnedResponse>> =
        PublishSubject.create()

    override fun listOfStoresOwned(subvToken: String, tenantId: String, accountType: String) {
        publishListOfStoresOwned.onNext(
            appRepository.listOfStoresOwned(
                subvToken,
                tenantId,
                accountType,
            )
        )
    }
}
