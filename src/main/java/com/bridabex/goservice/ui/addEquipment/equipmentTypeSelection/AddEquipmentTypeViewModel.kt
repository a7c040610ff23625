/*
 * Asks the repository for the equipment type list and emits the returned Observable, not its
 * results, through a subject the view subscribes to.
 */
package com.bridabex.goservice.ui.addEquipment.equipmentTypeSelection

import androidx.lifecycle.ViewModel
import com.bridabex.goservice.data.network.AppRepository
import com.bridabex.goservice.data.response.EquipmentListResponse
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class AddEquipmentTypeViewModel(
    private val appRepository: AppRepository,
) : ViewModel(), AddEquipmentTypeContract.ViewModel{

    /**
     * A PublishSubject replays nothing, so a view that subscribes after the request misses that
     * Observable.
     */
    val publishAllEquipmentTypesList =
        PublishSubject.create<Observable<EquipmentListResponse>>()
    /*_____________________________Events_____________________________*/
    override fun getAllEquipmentTypesList(storeNumber: String, satelliteNumber: String) {
        publishAllEquipmentTypesList.onNext(appRepository.getAllEquipmentTypesList(storeNumber,satelliteNumber,true))
    }

}
