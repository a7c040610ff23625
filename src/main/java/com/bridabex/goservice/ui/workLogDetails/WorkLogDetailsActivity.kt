/*
 * Shows the details of one equipment item's preventive-maintenance task, which arrives as a
 * parcelable in the launching intent. onCreate sets up the toolbar, reads the item, and maps its
 * raw status value onto a PMExecutionStatus entry. It then calls populateUi, which fills the text
 * views and ends by calling updateTaskStatus to label and colour the status. taskStatus must be
 * assigned before populateUi runs, because updateTaskStatus reads it.
 */
package com.bridabex.goservice.ui.workLogDetails

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.jakewharton.rxbinding2.view.clicks
import com.bridabex.goservice.BaseActivity
import com.bridabex.goservice.R
import com.bridabex.goservice.data.enums.PMExecutionStatus
import com.bridabex.goservice.data.response.StoreEquipmentItem
import com.bridabex.goservice.ui.uiComponents.MainTitle
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION
import java.util.concurrent.TimeUnit

class WorkLogDetailsActivity : BaseActivity() {

    private lateinit var storeEquipment: StoreEquipmentItem
    /**
     * This is only a default; onCreate replaces it before any view is filled.
     */
    private var taskStatus = PMExecutionStatus.NotDone

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_work_log_details, false, true, R.layout.toolbar_custom, false)
        setHomeButtonEnabled()

        // Setup toolbar title
        findViewById<TextView>(R.id.toolbar_title).text = StoreListSingleton.chosenStoreSingleton?.storeKey?.toUpperCase()
            ?: ""

        // Make toolbar title and image clickable
        compositeDisposable.add(findViewById<ImageView>(R.id.toolbar_image)
            .clicks()
            .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
            .subscribe {
                goHome()
            }
        )
        // Both the title and the toolbar image go home. throttleFirst lets the first click through
        // and drops further clicks within SHORT_THROTTLE_DURATION milliseconds, so a quick double
        // tap calls goHome once.
        compositeDisposable.add(findViewById<TextView>(R.id.toolbar_title)
            .clicks()
            .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
            .subscribe {
                goHome()
            }
        )

        // This key must match the one the launching screen uses when it puts the item into the
        // intent.
        storeEquipment = intent.getParcelableExtra("store_equipment_object")

        // first throws if no enum entry's value equals the item's pmExecutionStatus, so every
        // status the item can carry needs a matching entry.
        taskStatus = PMExecutionStatus.values().first { status ->
            status.value == storeEquipment.pmExecutionStatus
        }

        populateUi()
    }

    private fun populateUi() {
        val equipType = storeEquipment.equipmentTypeName
        findViewById<TextView>(R.id.equip_type_text).text = equipType

        // For example, manufacturer "Acme" and model "X2" give "Acme X2".
        val equipName = "${storeEquipment.manufacturerName} ${storeEquipment.equipmentModelName}"
        findViewById<TextView>(R.id.equip_name_text).text = equipName

        // Fill in serial number data
        val serialText = "SN #" + storeEquipment.serialNumber
        findViewById<TextView>(R.id.equip_sn_text).text = serialText

        // Fill in task name data
        val taskNameText = storeEquipment.pmExecutionTask
        findViewById<TextView>(R.id.task_name_text).text = taskNameText

        // Fill in task notes data
        if (storeEquipment.pmExecutionNote.isNullOrEmpty()) {
            findViewById<TextView>(R.id.note_text).text = getString(R.string.no_note)
        } else {
            findViewById<TextView>(R.id.note_text).text = storeEquipment.pmExecutionNote
        }

        // Comparing with true makes a null flag hide the label, just as false does.
        if (storeEquipment.pmServiceRequired == true) {
            findViewById<TextView>(R.id.requires_service_text).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.requires_service_text).visibility = View.GONE
        }

        // Each item counts as a single task, and any status other than NotDone counts as done. So
        // Completed or Failed gives "1/1", and NotDone gives "0/1", which is passed as the format
        // argument of _completed_tasks.
        val doneTasks = if (storeEquipment.pmExecutionStatus != PMExecutionStatus.NotDone.value) 1 else 0
        val totalTasks = 1
        val equipTasks = getString(R.string._completed_tasks, "$doneTasks/$totalTasks")
        findViewById<TextView>(R.id.equip_tasks_text).text = equipTasks

        findViewById<MainTitle>(R.id.main_title).setTitle(getString(R.string.work_log))

        updateTaskStatus()
    }

    private fun updateTaskStatus() {
        // Each status sets both the label text and its colour resource, and Completed is shown
        // with the passed wording.
        when (taskStatus) {
            PMExecutionStatus.NotDone -> {
                findViewById<TextView>(R.id.task_status_text).text =
                    getString(R.string.not_done)
                findViewById<TextView>(R.id.task_status_text).setTextColor(
                    ContextCompat.getColor(this, R.color.task_status_not_done)
                )
            }
            PMExecutionStatus.Completed -> {
                findViewById<TextView>(R.id.task_status_text).text =
                    getString(R.string.passed)
                findViewById<TextView>(R.id.task_status_text).setTextColor(
                    ContextCompat.getColor(this, R.color.task_status_passed)
                )
            }
            PMExecutionStatus.Failed -> {
                findViewById<TextView>(R.id.task_status_text).text =
                    getString(R.string.failed)
                findViewById<TextView>(R.id.task_status_text).setTextColor(
                    ContextCompat.getColor(this, R.color.task_status_failed)
                )
            }
        }
    }
}
