/*
 * Wraps repository calls for the search screen. Each request pushes the repository's Observable,
 * not yet subscribed, into its subject, and SearchActivity subscribes to every emitted Observable
 * with its own threading. A PublishSubject delivers only to current subscribers, so an emission
 * made before the activity subscribes is never seen.
 */
package com.bridabex.goservice.ui.equipmentSearch

import androidx.lifecycle.ViewModel

import com.bridabex.goservice.data.network.AppRepository
import com.bridabex.goservice.data.response.EquipmentDetailsResponse
import com.bridabex.goservice.data.response.EquipmentListResponse

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class SearchActivityViewModel(private val appRepository: AppRepository)
    : ViewModel(),SearchActivityContract.ViewModel {

    var publishQRInfo = PublishSubject.create<Observable<EquipmentDetailsResponse>>()
    val publishEquipments = PublishSubject.create<Observable<EquipmentListResponse>>()

    override fun getEquipmentsList(storeNumber: String,satelliteNumber: String) {
        publishEquipments.onNext(appRepository.getEquipmentsList(storeNumber,satelliteNumber))
    }

    override fun getQRInfo(storeNumber: String,satelliteNumber: String,qrText: String) {
        publishQRInfo.onNext(appRepository.getQRInfo(storeNumber,satelliteNumber,qrText))
    }

}
