/*
 * Turns each details request into a repository Observable and emits that Observable itself, not
 * its result, on a matching PublishSubject. The screen subscribes to these subjects and decides
 * how to run each inner stream. A PublishSubject does not replay, so a request made while nothing
 * is subscribed is lost.
 */
package com.bridabex.goservice.ui.workOrderDetails

import androidx.lifecycle.ViewModel
import com.bridabex.goservice.data.model.CancelWorkOrderModel
import com.bridabex.goservice.data.network.AppRepository
import com.bridabex.goservice.data.response.WorkOrdersItem
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class WorkOrderDetailsViewModel(private val appRepository: AppRepository) : ViewModel(), WorkOrderDetailsContract.ViewModel {
    /**
     * Each emission is a whole request stream, so a single long-lived subscription to the subject
     * receives every new refresh call.
     */
    var publishRefresh = PublishSubject.create<Observable<WorkOrdersItem>>()
    var publishCancelWorkOrder = PublishSubject.create<Observable<WorkOrdersItem>>()
    var publishRetryOrder = PublishSubject.create<Observable<WorkOrdersItem>>()

    override fun refreshWorkOrderDetails(workOrderId: Int) {
        publishRefresh.onNext(appRepository.getWorkOrderById(workOrderId))
    }

    override fun cancelWorkOrder(workOrderId: Int, cancelWorkOrderModel: CancelWorkOrderModel) {
        publishCancelWorkOrder.onNext(appRepository.cancelWorkOrder(workOrderId, cancelWorkOrderModel))
    }

    override fun retryWorkOrder(workOrderId: Int, retryWOModel: CancelWorkOrderModel) {
        publishRetryOrder.onNext(appRepository.retryWorkOrder(workOrderId, retryWOModel))
    }

}
