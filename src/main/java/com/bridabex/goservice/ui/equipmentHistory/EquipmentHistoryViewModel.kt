/*
 * Turns an equipment history request into the repository's Observable and emits it, not yet
 * subscribed, through publishEquipmentHistory, so whoever subscribes to the subject chooses the
 * threading and receives the result.
 */
package com.bridabex.goservice.ui.equipmentHistory

import androidx.lifecycle.ViewModel

import com.bridabex.goservice.data.network.AppRepository
import com.bridabex.goservice.data.response.EquipmentHistoryResponse

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class EquipmentHistoryViewModel(private val appRepository: AppRepository)
    :ViewModel(),EquipmentHistoryContract.ViewModel {

    val publishEquipmentHistory = PublishSubject.create<Observable<List<EquipmentHistoryResponse>>>()

    override fun getEquipmentHistory(equipmentId: Int) {
        publishEquipmentHistory.onNext(appRepository.getEquipmentHistory(equipmentId))
    }


}
