/*
 * Turns each equipment-list request into the repository's Observable and emits that Observable
 * itself, not its result, on a subject that observers subscribe to.
 */
package com.bridabex.goservice.ui.equipmentDashboard

import androidx.lifecycle.ViewModel

import com.bridabex.goservice.data.network.AppRepository
import com.bridabex.goservice.data.response.EquipmentListResponse

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * View model which publishes equipment list requests through a PublishSubject for asynchronous
 * communication
 */
class EquipmentDashboardViewModel(private val appRepository: AppRepository) : ViewModel(),
    EquipmentDashboardContract.ViewModel {
    /**
     * A PublishSubject hands a subscriber only items emitted after it subscribed, so observers
     * must be attached before getEquipmentsList is called.
     */
    val publishEquipments = PublishSubject.create<Observable<EquipmentListResponse>>()
    override fun getEquipmentsList(storeNumber: String, satelliteNumber: String) {
        publishEquipments.onNext(appRepository.getEquipmentsList(storeNumber, satelliteNumber))
    }
}
