/*
 * Lets the user pick an end date and then an end time, writing both into the activity's shared
 * toDate Calendar. After the date is picked, a time picker opens, seeded with toDate's current
 * hour and minute. The picked time is raised to minDate if it falls earlier, shown in to_date, and
 * fromDate is pulled back when it would come after toDate, before toDate goes to onPicked. Unlike
 * the start picker, this one does not refresh the current time or set a minimum time.
 */
package com.bridabex.goservice.ui.createWorkOrder

import android.widget.TextView

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import com.bridabex.goservice.R
import com.bridabex.goservice.utils.preferredServiceDateFormatter

import io.reactivex.functions.Consumer

import java.util.Calendar

class ToDatePickerConsumer(private val activity: CreateWorkOrderActivity, private val onPicked: (Calendar) -> Unit) : Consumer<Unit> {


    override fun accept(it: Unit) {
        val toDateDialog = DatePickerDialog.newInstance(object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(view: DatePickerDialog?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
                // Month is zero-based, as both the picker and Calendar use it.
                activity.toDate[year, monthOfYear] = dayOfMonth
                val timePicker = TimePickerDialog.newInstance(object : TimePickerDialog.OnTimeSetListener {
                    override fun onTimeSet(view: TimePickerDialog?, hourOfDay: Int, minute: Int, second: Int) {
                        activity.apply {
                            toDate[Calendar.HOUR_OF_DAY] = hourOfDay
                            toDate[Calendar.MINUTE] = minute
                            // Example: with minDate the 5th 15:00, choosing the 5th 09:00 makes
                            // toDate exactly the 5th 15:00.
                            if (toDate < minDate) {
                                toDate.time = minDate.time
                            }
                            findViewById<TextView>(R.id.to_date).text = preferredServiceDateFormatter.format(toDate.time)
                        }
                        // Move the start date a day before the end date, but not before the minimum
                        if (activity.fromDate > activity.toDate) {
                            activity.fromDate.time = activity.toDate.time
                            // Example: with toDate the 6th 10:00 and fromDate the 6th 12:00,
                            // fromDate becomes the 5th 10:00. If minDate is the 5th 15:00, it
                            // becomes the 5th 15:00.
                            activity.fromDate.add(Calendar.HOUR_OF_DAY, -24)
                            if (activity.fromDate < activity.minDate) {
                                activity.fromDate.time = activity.minDate.time
                            }
                            activity.findViewById<TextView>(R.id.from_date).text = preferredServiceDateFormatter.format(activity.fromDate.time)
                        }
                        // onPicked receives the activity's own toDate instance.
                        onPicked(activity.toDate)
                    }
                }, activity.toDate[Calendar.HOUR_OF_DAY], activity.toDate[Calendar.MINUTE], false)
                timePicker.show(activity.supportFragmentManager, "Timepickerdialog")
                // Until a time is confirmed, to_date shows the new date with the previous time.
                activity.findViewById<TextView>(R.id.to_date).text = preferredServiceDateFormatter.format(activity.toDate.time)
            }
        },
                activity.toDate[Calendar.YEAR],
                activity.toDate[Calendar.MONTH],
                activity.toDate[Calendar.DAY_OF_MONTH])
        // Days before minDate cannot be chosen as the end date.
        toDateDialog.setMinDate(activity.minDate)
        toDateDialog.show(activity.supportFragmentManager, "Datepickerdialog")
    }

}
