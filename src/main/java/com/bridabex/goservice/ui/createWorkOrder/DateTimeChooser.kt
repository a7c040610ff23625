package com.bridabex.goservice.ui.createWorkOrder

import java.util.Calendar

/**
 * Picks a date, then a time, for the start (isFrom) or end of the service window and hands the
 * picked Calendar to onPicked. cal is the activity's fromDate or toDate, which the consumers
 * edit in place.
 */
fun CreateWorkOrderActivity.showDateTimeChooser(isFrom: Boolean, cal: Calendar, onPicked: (Calendar) -> Unit) {
    if (isFrom) FromDatePickerConsumer(this, onPicked).accept(Unit) else ToDatePickerConsumer(this, onPicked).accept(Unit)
}
