/*
 * Lets the user pick a start date and then a start time, writing both into the activity's shared
 * fromDate Calendar. The date picker's callback stores the day and then opens a time picker seeded
 * with fromDate's current hour and minute. The time callback stores the time, shows the formatted
 * date in from_date, moves toDate forward when it would come before fromDate, and finally hands
 * fromDate to onPicked. The activity's now is refreshed before the date is compared with today.
 */
package com.bridabex.goservice.ui.createWorkOrder

import android.widget.TextView

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import com.bridabex.goservice.R
import com.bridabex.goservice.utils.preferredServiceDateFormatter

import io.reactivex.functions.Consumer

import java.util.Calendar

class FromDatePickerConsumer(private val activity: CreateWorkOrderActivity, private val onPicked: (Calendar) -> Unit) : Consumer<Unit> {
    override fun accept(it: Unit) {
        activity.refreshCurrentTime()
        val fromDateDialog = DatePickerDialog.newInstance(object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(view: DatePickerDialog?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
                // Calendar.set(year, month, date): monthOfYear is zero-based, as Calendar expects,
                // so it is stored unchanged.
                activity.fromDate[year, monthOfYear] = dayOfMonth
                activity.refreshCurrentTime()
                // True only when the picked day is today's day, which turns on the minimum-time
                // rule below.
                val sameDay = activity.now[Calendar.YEAR] == year && activity.now[Calendar.MONTH] == monthOfYear && activity.now[Calendar.DATE] == dayOfMonth
                // The final false argument opens the time picker in 12-hour mode.
                val timePicker = TimePickerDialog.newInstance(object : TimePickerDialog.OnTimeSetListener {
                    override fun onTimeSet(view: TimePickerDialog?, hourOfDay: Int, minute: Int, second: Int) {
                        activity.fromDate[Calendar.HOUR_OF_DAY] = hourOfDay
                        activity.fromDate[Calendar.MINUTE] = minute
                        activity.findViewById<TextView>(R.id.from_date).text = preferredServiceDateFormatter.format(activity.fromDate.time)
                        // Keep the end date at least a day after the start date
                        if (activity.fromDate > activity.toDate) {
                            // Example: fromDate the 5th 10:00 and toDate the 5th 09:00 make toDate
                            // the 6th 10:00.
                            activity.toDate.time = activity.fromDate.time
                            activity.toDate.add(Calendar.HOUR_OF_DAY, 24)
                            activity.findViewById<TextView>(R.id.to_date).text = preferredServiceDateFormatter.format(activity.toDate.time)
                        }
                        // onPicked receives the activity's own fromDate instance.
                        onPicked(activity.fromDate)
                    }
                }, activity.fromDate.get(Calendar.HOUR_OF_DAY), activity.fromDate.get(Calendar.MINUTE), false)
                // Today only allows times at least two hours from now
                if (sameDay) {
                    timePicker.setMinTime(activity.now[Calendar.HOUR_OF_DAY] + 2, activity.now[Calendar.MINUTE], activity.now[Calendar.SECOND])
                }
                timePicker.show(activity.supportFragmentManager, "Timepickerdialog")
                // Until a time is confirmed, from_date shows the new date with the previous time.
                activity.findViewById<TextView>(R.id.from_date).text = preferredServiceDateFormatter.format(activity.fromDate.time)
            }
        },
                activity.fromDate[Calendar.YEAR],
                activity.fromDate[Calendar.MONTH],
                activity.fromDate[Calendar.DAY_OF_MONTH])

        // Days before the activity's minDate cannot be picked.
        fromDateDialog.setMinDate(activity.minDate)
        fromDateDialog.show(activity.supportFragmentManager, "Datepickerdialog")
    }
}
