/*
 * Turns each equipment-model request for a store, satellite and equipment type into a repository
 * observable and pushes that observable into a subject; subscribers get the observable and must
 * subscribe to it to get the list.
 */
package com.bridabex.goservice.ui.requestServicing.requestServicingEquipmentModel

import androidx.lifecycle.ViewModel

import com.bridabex.goservice.data.network.AppRepository
import com.bridabex.goservice.data.response.RequestServicingEquipmentModelsItem

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class RequestServicingEquipmentModelViewModel(private val appRepository: AppRepository) : ViewModel(), RequestServicingEquipmentModelContract.ViewModel {

    /**
     * A PublishSubject replays nothing, so a request made before the screen subscribes is dropped.
     */
    val publishAllEquipmentModelList: PublishSubject<Observable<List<RequestServicingEquipmentModelsItem>>> = PublishSubject.create()

    override fun getEquipmentTypeModelsList(storeNumber: String, satelliteNumber: String, equipTypeId: Int) {
        publishAllEquipmentModelList.onNext(appRepository.getEquipmentTypeModelsList(storeNumber, satelliteNumber, equipTypeId))
    }
}
