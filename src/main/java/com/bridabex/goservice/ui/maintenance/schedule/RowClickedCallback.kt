/*
 * Lets the schedule list report a tapped schedule item to its host screen.
 */
package com.bridabex.goservice.ui.maintenance.schedule

import com.bridabex.goservice.data.response.SchedulesItem

interface RowClickedCallback {
    fun rowClicked(item: SchedulesItem)
}
