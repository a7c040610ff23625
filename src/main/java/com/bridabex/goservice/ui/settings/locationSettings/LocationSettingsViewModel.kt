/*
 * Each method passes its arguments to AppRepository and pushes the returned Observable into a
 * matching PublishSubject. It does not push the response itself, so the view subscribes to the
 * subject and then to each emitted Observable to get the response. A PublishSubject replays
 * nothing, so the view must subscribe before calling a method or that emission is lost.
 */
package com.bridabex.goservice.ui.settings.locationSettings

import androidx.lifecycle.ViewModel
import com.bridabex.goservice.data.network.AppRepository
import com.bridabex.goservice.data.response.LocationSettingsResponse
import com.bridabex.goservice.data.response.PoSettingsResponse
import com.bridabex.goservice.data.response.SuccessResponse
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * View Model Implementation
 */
class LocationSettingsViewModel(private val appRepository: AppRepository) : ViewModel(), LocationSettingsContract.ViewModel {

    /**
     * These subjects are var, so if one is replaced after the view has subscribed, that subscriber
     * stays on the old subject and misses later emissions.
     */
    var publishSwitchPoSettings = PublishSubject.create<Observable<SuccessResponse>>()
    var publishSwitchRetireSettings = PublishSubject.create<Observable<SuccessResponse>>()
    var publishPoSettings = PublishSubject.create<Observable<PoSettingsResponse>>()
    var publishLocationSettings = PublishSubject.create<Observable<LocationSettingsResponse>>()

    override fun switchPoSetting(storeNumber: String, poSettingEnabled: Int) {
        publishSwitchPoSettings.onNext(appRepository.switchPoSetting(storeNumber, poSettingEnabled))
    }

    override fun switchRetireSetting(storeNumber: String, satelliteNumber: Int, retireSettingEnabled: Int) {
        publishSwitchRetireSettings.onNext(appRepository.switchRetireSetting(storeNumber, satelliteNumber, retireSettingEnabled))
    }

    override fun getPoSetting(storeNumber: String) {
        publishPoSettings.onNext(appRepository.getPoSetting(storeNumber))
    }

    override fun getLocationSetting(storeNumber: String, satelliteNumber: Int) {
        publishLocationSettings.onNext(appRepository.getLocationSetting(storeNumber, satelliteNumber))
    }
}
