/*
 * Shows a menu with two rows, one opening the maintenance schedule screen and one opening the
 * maintenance logs screen. Each row's click stream is throttled, logs the row's title and then
 * starts its activity. Both subscriptions go into the inherited compositeDisposable. They are set
 * up in onActivityCreated, after onCreateView has inflated the layout, because the view!! lookups
 * throw if no view exists yet.
 */
package com.bridabex.goservice.ui.maintenance

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.jakewharton.rxbinding2.view.clicks
import com.bridabex.goservice.BaseFragment
import com.bridabex.goservice.R
import com.bridabex.goservice.ui.maintenance.logs.MaintenanceLogsActivity
import com.bridabex.goservice.ui.maintenance.schedule.MaintenanceScheduleActivity
import com.bridabex.goservice.ui.uiComponents.SettingsRowButton
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION

import java.util.concurrent.TimeUnit

class MaintenanceFragment : BaseFragment() {

    companion object {
        /**
         * Takes no arguments, so the fragment needs no bundle.
         */
        fun newInstance() : MaintenanceFragment {
            return MaintenanceFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) : View? {
        return inflater.inflate(R.layout.fragment_maintenance, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // throttleFirst passes only the first click in each SHORT_THROTTLE_DURATION window, so a
        // quick double tap opens the screen once.
        compositeDisposable.add(
            view!!.findViewById<SettingsRowButton>(R.id.maintenance_schedule_button).clicks()
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {
                    // The row is looked up again inside the handler, so the logged title is the
                    // one shown at the moment of the click.
                    ZYLog.logSelection(view!!.findViewById<SettingsRowButton>(R.id.maintenance_schedule_button).title)

                    val intent = Intent(activity, MaintenanceScheduleActivity::class.java)
                    startActivity(intent)
                }
        )

        compositeDisposable.add(
            view!!.findViewById<SettingsRowButton>(R.id.maintenance_logs_button).clicks()
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {
                    ZYLog.logSelection(view!!.findViewById<SettingsRowButton>(R.id.maintenance_logs_button).title)

                    val intent = Intent(activity, MaintenanceLogsActivity::class.java)
                    startActivity(intent)
                }
        )
    }
}
