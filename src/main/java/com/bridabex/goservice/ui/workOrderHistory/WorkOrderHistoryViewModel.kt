/*
 * Turns each getHistory call into one emission on a PublishSubject, carrying the repository's
 * Observable for that work order, not its result. Subscribers must already be subscribed, since
 * earlier emissions are not replayed.
 */
package com.bridabex.goservice.ui.workOrderHistory

import androidx.lifecycle.ViewModel

import com.bridabex.goservice.data.network.AppRepository
import com.bridabex.goservice.data.response.WorkOrderHistoryResponse

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class WorkOrderHistoryViewModel(
        private val appRepository: AppRepository
)
    : ViewModel(), WorkOrderHistoryContract.ViewModel {

    var publishWorkOrderHistory: PublishSubject<Observable<List<WorkOrderHistoryResponse>>> = PublishSubject.create()

    override fun getHistory(workOrderId: Int)
    {
        publishWorkOrderHistory.onNext(appRepository.getWoHistory(workOrderId))
    }

}
