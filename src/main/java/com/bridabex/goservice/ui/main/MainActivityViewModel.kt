/*
 * Adapts repository calls to the main screen contract by pushing each repository Observable into a
 * PublishSubject; the view model never subscribes to them itself. Observers subscribe to
 * publishClearToken or publishQRInfo and then to each inner Observable they emit. A PublishSubject
 * does not replay, so calls made before an observer subscribes are not delivered to it.
 */
package com.bridabex.goservice.ui.main

import androidx.lifecycle.ViewModel

import com.bridabex.goservice.data.network.AppRepository
import com.bridabex.goservice.data.response.EquipmentDetailsResponse
import com.bridabex.goservice.data.response.SuccessResponse

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class MainActivityViewModel(private val appRepository: AppRepository) : ViewModel(), MainActivityContract.ViewModel {

    var publishClearToken: PublishSubject<Observable<SuccessResponse>> = PublishSubject.create()
    var publishQRInfo: PublishSubject<Observable<EquipmentDetailsResponse>> = PublishSubject.create()

    override fun clearToken(token: String) {
        publishClearToken.onNext(appRepository.clearToken(token))
    }

    override fun getQRInfo(storeNumber: String, satelliteNumber: String, qrText: String) {
        publishQRInfo.onNext(appRepository.getQRInfo(storeNumber, satelliteNumber, qrText))
    }

}
