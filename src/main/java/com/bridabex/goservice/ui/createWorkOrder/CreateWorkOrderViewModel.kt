/*
 * Forwards each request to AppRepository and pushes the returned Observable, without subscribing
 * to it, into the matching PublishSubject for the view to consume. A PublishSubject delivers only
 * to observers that are already subscribed, so the view must subscribe to a subject before calling
 * the method that feeds it, or that emission is lost. Each subject emits whole streams, so a
 * subscriber still has to subscribe to or flatten each inner Observable to get the repository
 * result.
 */
package com.bridabex.goservice.ui.createWorkOrder

import androidx.lifecycle.ViewModel

import com.bridabex.goservice.data.model.RejectWoModel
import com.bridabex.goservice.data.network.AppRepository
import com.bridabex.goservice.data.response.ComplaintTypeResponse
import com.bridabex.goservice.data.response.EquipmentDetailsResponse
import com.bridabex.goservice.data.response.PaymentDetailsResponse
import com.bridabex.goservice.data.response.WorkOrdersItem

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class CreateWorkOrderViewModel(private val appRepository: AppRepository) : ViewModel(), CreateWorkOrderContract.ViewModel {

    override fun rejectWorkOrder(workOrderId: Int, rejectWoModel: RejectWoModel) {
        publishRejectWo.onNext(appRepository.rejectWorkOrder(workOrderId, rejectWoModel))
    }

    override fun getEquipmentsComplaintTypes(equipmentTypeId: Int) {
        publishEquipmentsComplaintTypes.onNext(appRepository.getEquipmentsComplaintTypes(equipmentTypeId))
    }

    override fun getPaymentDetails(storeNumber: String, satelliteNumber: String) {
        publishPaymentDetails.onNext(appRepository.getPaymentDetails(storeNumber, satelliteNumber))
    }

    override fun getEquipmentDetails(storeNumber: String, satelliteNumber: Int, storeEquipmentId: Int) {
        publishEquipmentDetails.onNext(appRepository.getEquipmentDetails(storeNumber, satelliteNumber, storeEquipmentId))
    }

    /**
     * Declared as var, so assigning a new subject leaves earlier subscribers attached to the old
     * one and they receive nothing further.
     */
    var publishRejectWo: PublishSubject<Observable<WorkOrdersItem>> = PublishSubject.create()
    val publishEquipmentsComplaintTypes: PublishSubject<Observable<List<ComplaintTypeResponse>>> = PublishSubject.create()
    val publishPaymentDetails: PublishSubject<Observable<PaymentDetailsResponse>> = PublishSubject.create()
    var publishEquipmentDetails: PublishSubject<Observable<EquipmentDetailsResponse>> = PublishSubject.create()
}
