/*
 * Turns a request for a store's logs into an emission on publishEquipmentLogs that carries the
 * repository's Observable, and the screen subscribes to that Observable itself.
 */
package com.bridabex.goservice.ui.maintenance.logs

import androidx.lifecycle.ViewModel

import com.bridabex.goservice.data.network.AppRepository
import com.bridabex.goservice.data.response.MaintenanceLogsResponse

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class MaintenanceLogsViewModel(
        private val appRepository: AppRepository) : ViewModel(), MaintenanceLogsContract.ViewModel {

    /**
     * A PublishSubject delivers only to observers that are subscribed at the time of onNext.
     */
    val publishEquipmentLogs: PublishSubject<Observable<List<MaintenanceLogsResponse>>> = PublishSubject.create()

    override fun getEquipmentLogs(storeNumber:String, satelliteNumber:String) {
        publishEquipmentLogs.onNext(appRepository.getEquipmentLogs(storeNumber, satelliteNumber))
    }
}
