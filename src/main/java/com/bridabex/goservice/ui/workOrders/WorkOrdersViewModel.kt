/*
 * Turns each getWorkOrders call into one emission on a PublishSubject, carrying the repository's
 * Observable for that store and satellite. Subscribers must already be subscribed, since earlier
 * emissions are not replayed.
 */
package com.bridabex.goservice.ui.workOrders

import androidx.lifecycle.ViewModel

import com.bridabex.goservice.data.network.AppRepository
import com.bridabex.goservice.data.response.WorkOrdersListResponse

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class WorkOrdersViewModel(
        private val appRepository: AppRepository
)
    : ViewModel(), WorkOrdersContract.ViewModel {

    val publishWorkOrders: PublishSubject<Observable<WorkOrdersListResponse>> = PublishSubject.create()

    override fun getWorkOrders(storeNumber: String, satelliteNumber: String) {

        publishWorkOrders.onNext(appRepository.getWorkOrdersList(storeNumber, satelliteNumber))

    }

}
