/*
 * Each request emits an Observable into publishManualsAndVideos, not the response itself.
 * Subscribers must subscribe to each inner Observable to get its data. Requests made before they
 * subscribe to the subject never reach them.
 */
package com.bridabex.goservice.ui.manualsAndVideos

import androidx.lifecycle.ViewModel

import com.bridabex.goservice.data.network.AppRepository
import com.bridabex.goservice.data.response.ManualsAndVideosResponse

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class ManualsAndVideosViewModel(private val appRepository: AppRepository) : ViewModel(), ManualsVideosContract.ViewModel {

    var publishManualsAndVideos: PublishSubject<Observable<ManualsAndVideosResponse>> = PublishSubject.create()

    override fun getManualsAndVideos(storeEquipmentId: Int) {
        publishManualsAndVideos.onNext(appRepository.getManualsAndVideos(storeEquipmentId))
    }
}
