/*
 * Serves the equipment-type screen through two independent subjects, one for the full type list
 * and one for QR lookups. Each call pushes a fresh repository observable rather than results, so
 * subscribers must subscribe to each emitted observable. A call made before anyone subscribes is
 * lost.
 */
package com.bridabex.goservice.ui.requestServicing.requestServicingEquipmentType

import androidx.lifecycle.ViewModel

import com.bridabex.goservice.data.network.AppRepository
import com.bridabex.goservice.data.response.EquipmentDetailsResponse
import com.bridabex.goservice.data.response.EquipmentListResponse

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class RequestServicingEquipmentTypeViewModel(private val appRepository: AppRepository): ViewModel(), RequestServicingEquipmentTypeContract.ViewModel {

    val publishAllEquipmentTypesList: PublishSubject<Observable<EquipmentListResponse>> = PublishSubject.create()

    /**
     * Declared var, so reassigning it drops the subscribers attached to the old subject.
     */
    var publishQRInfo: PublishSubject<Observable<EquipmentDetailsResponse>> = PublishSubject.create()

    override fun getQRInfo(storeNumber: String, satelliteNumber: String, qrText: String) {
        publishQRInfo.onNext(appRepository.getQRInfo(storeNumber, satelliteNumber, qrText))
    }

    override fun getAllEquipmentTypesList(storeNumber: String, satelliteNumber: String) {
        publishAllEquipmentTypesList.onNext(appRepository.getAllEquipmentTypesList(storeNumber, satelliteNumber))
    }


}
