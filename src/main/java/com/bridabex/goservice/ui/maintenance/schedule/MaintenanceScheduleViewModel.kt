/*
 * Wraps repository calls for schedules as Observables and publishes them on subjects instead of
 * subscribing to them. The subscriber then picks the threads and the observer. A caller must
 * subscribe to the matching subject before calling a method, because a PublishSubject drops any
 * item sent before anyone subscribes.
 */
package com.bridabex.goservice.ui.maintenance.schedule

import androidx.lifecycle.ViewModel
import com.bridabex.goservice.data.model.ScheduleDetailsModel
import com.bridabex.goservice.data.network.AppRepository
import com.bridabex.goservice.data.response.MaintenanceScheduleResponse
import com.bridabex.goservice.data.response.SuccessMaintenanceSchedule
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class MaintenanceScheduleViewModel(private val appRepository: AppRepository) : ViewModel(), MaintenanceScheduleContract.ViewModel{
    override fun getMaintenanceSchedule(storeNumber: String, satelliteNumber: String) {
        publishGetMaintenanceSchedule.onNext(appRepository.getMaintenanceSchedule(storeNumber, satelliteNumber))
    }

    override fun createMaintenanceSchedule(storeNumber: String, satelliteNumber: String, scheduleDetailsModel: ScheduleDetailsModel) {
        publishCreateMaintenanceSchedule.onNext(
                appRepository.createMaintenanceSchedule(storeNumber, satelliteNumber, scheduleDetailsModel))
    }

    /**
     * Emits one Observable per request, so each subscriber decides how to run it.
     */
    val publishGetMaintenanceSchedule = PublishSubject.create<Observable<List<MaintenanceScheduleResponse>>>()
    val publishCreateMaintenanceSchedule = PublishSubject.create<Observable<SuccessMaintenanceSchedule>>()
}
