/*
 * Turns each dashboard request into a repository call and emits the resulting Observable through a
 * subject. Subscribing to that Observable and handling its results is left to whoever listens.
 */
package com.bridabex.goservice.ui.workOrderDashboard

import androidx.lifecycle.ViewModel

import com.bridabex.goservice.data.network.AppRepository
import com.bridabex.goservice.data.response.WorkOrdersItem
import com.bridabex.goservice.data.response.WorkOrdersListResponse

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class WoDashboardViewModel(
    private val appRepository: AppRepository
) : ViewModel(), WoDashboardContract.ViewModel {

    /**
     * Emits the repository stream itself, not its data. A PublishSubject keeps no history, so a
     * request made before anyone subscribes is lost.
     */
    val publishWorkOrders = PublishSubject.create<Observable<WorkOrdersListResponse>>()
    val publishWorkOrderDetails = PublishSubject.create<Observable<WorkOrdersItem>>()

    override fun getWorkOrders(storeNumber: String, satelliteNumber: String) {
        publishWorkOrders.onNext(appRepository.getWorkOrdersList(storeNumber, satelliteNumber))
    }

    override fun getWorkOrderDetails(workOrderId: Int) {
        publishWorkOrderDetails.onNext(appRepository.getWorkOrderById(workOrderId))
    }

}
