/*
 * Declares the two view model operations, loading a store's schedules and creating one, each keyed
 * by store and satellite number.
 */
package com.bridabex.goservice.ui.maintenance.schedule

import com.bridabex.goservice.data.model.ScheduleDetailsModel

interface MaintenanceScheduleContract {

    interface ViewModel {
        fun getMaintenanceSchedule(storeNumber: String, satelliteNumber: String)
        fun createMaintenanceSchedule(storeNumber: String, satelliteNumber: String, scheduleDetailsModel: ScheduleDetailsModel)
    }
}
