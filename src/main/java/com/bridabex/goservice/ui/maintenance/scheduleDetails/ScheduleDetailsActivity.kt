/*
 * Shows one maintenance schedule passed in the intent, lists its equipment types, and lets a
 * partner user activate or deactivate it from the toolbar menu. Deactivation asks for
 * confirmation, then sends a copy of the schedule with the inactive status. Activation first opens
 * CreateScheduleActivity for a name and a next occurrence date, then sends the copy with the
 * active status from onActivityResult. Both requests go through the view model's
 * createMaintenanceSchedule, and the result arrives on publishCreateMaintenanceSchedule. The
 * observer replaces the schedule, refreshes the screen and menu, and marks it updated, so leaving
 * returns RESULT_OK.
 */
package com.bridabex.goservice.ui.maintenance.scheduleDetails

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.bridabex.goservice.BaseActivity
import com.bridabex.goservice.R
import com.bridabex.goservice.ViewModelFactory
import com.bridabex.goservice.data.enums.ScheduleStatus
import com.bridabex.goservice.data.model.ScheduleDetailsModel
import com.bridabex.goservice.data.response.EquipmentTypesItem
import com.bridabex.goservice.data.response.SchedulesItem
import com.bridabex.goservice.data.response.SuccessMaintenanceSchedule
import com.bridabex.goservice.ui.maintenance.createSchedule.CreateScheduleActivity
import com.bridabex.goservice.ui.maintenance.createSchedule.SCHEDULE_NAME
import com.bridabex.goservice.ui.maintenance.createSchedule.SCHEDULE_OCCURRENCE_DATE
import com.bridabex.goservice.ui.maintenance.schedule.MaintenanceScheduleViewModel
import com.bridabex.goservice.ui.maintenance.tasks.MaintenanceTasksActivity
import com.bridabex.goservice.ui.uiComponents.LoggedButton
import com.bridabex.goservice.ui.workOrderDetails.WorkOrderDetailsActivity
import com.bridabex.goservice.utils.DateHelper
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.UserUtils
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.appear
import com.bridabex.goservice.utils.getErrorMessageFromThrowable
import com.bridabex.goservice.utils.shortDateFormatter
import com.bridabex.goservice.utils.showMessageWithCancel
import com.bridabex.goservice.utils.showSnack
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Request code for the CreateScheduleActivity round trip, matched in onActivityResult.
 */
const val CREATE_SCHEDULE = 1000
const val SCHEDULE_DETAILS_UPDATED = 1001

class ScheduleDetailsActivity : BaseActivity(), RowClickedCallback {

    private lateinit var viewModel: MaintenanceScheduleViewModel
    private lateinit var recyclerAdapter: EquipmentWithTaskRecyclerAdapter
    /**
     * Replaced by each successful response. When it is null, populateUi shows nothing and the
     * built request models carry null fields.
     */
    var schedule: SchedulesItem? = null
    /**
     * True when the schedule's statusId equals the Active value. It is computed in onCreate and
     * again after each successful response, and it drives both the menu title and the retry
     * choice.
     */
    var isActivated: Boolean = false
    /**
     * Set after any successful response so that finishActivity reports RESULT_OK.
     */
    var isScheduleUpdated: Boolean = false
    /**
     * Only partners get the activate/deactivate menu item.
     */
    private var canActivate: Boolean = false
    // Name and date of the last activation sent, for its retry.
    private var lastActivation: Pair<String, String>? = null

    // Override BaseActivity Methods
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(
            R.layout.activity_schedule_details,
            false,
            true,
            R.layout.toolbar_custom_with_menu,
            false
        )
        setHomeButtonEnabled()

        viewModel = ViewModelProvider(this, ViewModelFactory(application)).get(
            MaintenanceScheduleViewModel::class.java
        )
        findViewById<TextView>(R.id.toolbar_title).text =
            StoreListSingleton.chosenStoreSingleton?.storeKey?.toUpperCase() ?: ""
        // Read under the same key that is passed on to CreateScheduleActivity.
        schedule = intent.getParcelableExtra("maintenance_schedule_object")
        canActivate = UserUtils.isPartner(prefs)
        isActivated = schedule?.statusId == ScheduleStatus.Active.value
        // Subscriptions are set up before the first populateUi, so the result of any later request
        // reaches createMaintenanceObserver.
        setupObservables()

        populateUi()
    }

    /**
     * Wires the toolbar image and title to goHome, the last work order button to
     * WorkOrderDetailsActivity, and the view model's request stream to a fresh observer. All of
     * these subscriptions are held in compositeDisposable.
     */
    private fun setupObservables() {
        // Go Home
        compositeDisposable.add(
            RxView.clicks(findViewById<ImageView>(R.id.toolbar_image)).map(VoidToUnit)
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe { goHome() }
        )
        compositeDisposable.add(
            RxView.clicks(findViewById<TextView>(R.id.toolbar_title)).map(VoidToUnit)
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe { goHome() }
        )

        // View last work order
        compositeDisposable.add(
            RxView.clicks(findViewById<LoggedButton>(R.id.view_last_wo_button)).map(VoidToUnit)
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {
                    // Does nothing when there is no schedule. Otherwise it opens the detail screen
                    // for lastWorkOrder.
                    schedule?.let {
                        val intent = Intent(
                            this,
                            WorkOrderDetailsActivity::class.java
                        )
                        intent.putExtra("work_order_id", it.lastWorkOrder)
                        startActivity(
                            intent
                        )
                    }
                }
        )

        // View Model Observables
        compositeDisposable.add(
            viewModel.publishCreateMaintenanceSchedule.subscribe {
                // Each emission is itself an Observable for one request. It runs on a new thread
                // and delivers its result on the main thread, so the observer can touch views.
                it.subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(createMaintenanceObserver())
            }
        )
    }

    /**
     * Builds a one-request observer and registers it in compositeDisposable so it is disposed
     * along with the activity's other subscriptions.
     */
    private fun createMaintenanceObserver(): DisposableObserver<SuccessMaintenanceSchedule> {
        val wrapperObserver = object : DisposableObserver<SuccessMaintenanceSchedule>() {
            override fun onComplete() {
                ZYLog.log("Create Maintenance Schedule Success")
            }

            override fun onNext(response: SuccessMaintenanceSchedule) {
                // The server's copy becomes the displayed schedule and isActivated is recomputed
                // from it, so a successful deactivation turns the menu into Activate, and a
                // successful activation does the reverse.
                schedule = response.result
                isScheduleUpdated = true
                isActivated = schedule?.statusId == ScheduleStatus.Active.value
                populateUi()
                // Triggers onPrepareOptionsMenu so that the menu title follows the new status.
                invalidateOptionsMenu()
                pDialog.dismiss()
                findViewById<LoggedButton>(R.id.view_last_wo_button).showSnack(response.message!!, 3500)
            }

            // On failure isActivated is left as it was, so the retry below acts on the status from
            // before the request.
            override fun onError(error: Throwable) {
                pDialog.dismiss()
                ZYLog.log("Create Maintenance Schedule Error")
                val errorMessage = appErrorConverter.getErrorMessageFromThrowable(
                    error
                )
                showServiceErrorSnackbar(
                    findViewById<LoggedButton>(R.id.view_last_wo_button),
                    errorMessage,
                    R.string.retry,
                    // A schedule still active had failed to deactivate; one inactive, to activate.
                    Handler.Callback { if (isActivated) deactivateSchedule() else lastActivation?.let { activateSchedule(it.first, it.second) }; true })
            }

        }
        compositeDisposable.add(wrapperObserver)
        return wrapperObserver
    }

    /**
     * Fills every header view from the current schedule and rebuilds the equipment list. It runs
     * again after each successful response, so it sets visibility both ways rather than relying on
     * the layout's initial state.
     */
    internal fun populateUi() {
        schedule?.let { s ->
            if (s.storeScheduleName.isNullOrBlank()) {
                findViewById<TextView>(R.id.schedule_name_text).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.schedule_name_text).visibility = View.VISIBLE
                findViewById<TextView>(R.id.schedule_name_text).text = s.storeScheduleName
            }
            findViewById<TextView>(R.id.assigned_to_text).text =
                getString(R.string.assigned_to, s.serviceProviderName)
            findViewById<TextView>(R.id.occurence_text).text =
                getString(R.string._occurrence, s.scheduleName)
            // A blank next occurrence shows the n_a string inside the date sentence. Otherwise the
            // ISO 8601 text is parsed and reformatted with shortDateFormatter.
            if (s.nextOcurrence.isNullOrBlank()) findViewById<TextView>(R.id.occurence_date_text).text = getString(
                R.string.occurring_next_on_date,
                getString(R.string.n_a)
            )
            else {
                val nextOccurrenceFormatted = shortDateFormatter.format(
                    DateHelper.dateFromISO8601String(s.nextOcurrence)
                )
                findViewById<TextView>(R.id.occurence_date_text).text = getString(
                    R.string.occurring_next_on_date,
                    nextOccurrenceFormatted
                )
            }

            s.equipmentTypes?.let {
                // A new adapter is created on each call, with this activity as the row callback.
                // When equipmentTypes is null, any earlier adapter stays attached.
                recyclerAdapter = EquipmentWithTaskRecyclerAdapter(
                    it,
                    this
                )
                findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(
                    activity, LinearLayoutManager.VERTICAL,
                    false
                )
                findViewById<RecyclerView>(R.id.recycler_view).adapter = recyclerAdapter
                findViewById<RecyclerView>(R.id.recycler_view).isNestedScrollingEnabled = false
            }
            // The last work order button is hidden only for inactive schedules.
            if (s.statusId == ScheduleStatus.Inactive.value)
                findViewById<LoggedButton>(R.id.view_last_wo_button).visibility = View.GONE
            else findViewById<LoggedButton>(R.id.view_last_wo_button).visibility = View.VISIBLE
        }
    }

    /**
     * Asks the user to confirm first. Only on the positive answer does it copy every field of the
     * current schedule into a ScheduleDetailsModel, force statusId to Inactive, and send it with
     * the chosen store and satellite numbers.
     */
    internal fun deactivateSchedule() {
        alertDialog.showMessageWithCancel(
            getString(R.string.deactivate),
            getString(R.string.deactivating_schedule_will_cancel_related_work_orders),
            getString(R.string.yes),
            getString(R.string.no)
        ) {
            ZYLog.log("Deactivating Schedule Service Called")
            val scheduleToUpload = ScheduleDetailsModel(
                scheduleId = schedule?.scheduleId,
                scheduleName = schedule?.scheduleName,
                storeScheduleId = schedule?.storeScheduleId,
                storeScheduleName = schedule?.storeScheduleName,
                status = schedule?.status,
                statusId = ScheduleStatus.Inactive.value,
                equipmentTypes = schedule?.equipmentTypes,
                serviceProviderId = schedule?.serviceProviderId,
                serviceProviderName = schedule?.serviceProviderName,
                satelliteNumber = schedule?.satelliteNumber,
                storeId = schedule?.storeId,
                lastWorkOrder = schedule?.lastWorkOrder,
                nextOccurrence = schedule?.nextOcurrence
            )
            // The observer dismisses this dialog in both onNext and onError.
            pDialog.appear(getString(R.string.deactivating))
            viewModel.createMaintenanceSchedule(
                StoreListSingleton.getStoreNumber(prefs),
                StoreListSingleton.satelliteNumber,
                scheduleToUpload
            )
        }
    }

    /**
     * Called from onActivityResult and from the retry. The name and date chosen in
     * CreateScheduleActivity replace storeScheduleName and nextOccurrence, the other fields come
     * from the current schedule, and statusId is set to Active.
     */
    private fun activateSchedule(
        scheduleName: String,
        scheduleOccurrenceDate: String
    ) {
        ZYLog.log("Activating Schedule Service Called")
        lastActivation = scheduleName to scheduleOccurrenceDate
        val scheduleToUpload = ScheduleDetailsModel(
            scheduleId = schedule?.scheduleId,
            scheduleName = schedule?.scheduleName,
            storeScheduleId = schedule?.storeScheduleId,
            statusId = ScheduleStatus.Active.value,
            status = schedule?.status,
            equipmentTypes = schedule?.equipmentTypes,
            serviceProviderId = schedule?.serviceProviderId,
            serviceProviderName = schedule?.serviceProviderName,
            satelliteNumber = schedule?.satelliteNumber,
            storeId = schedule?.storeId,
            lastWorkOrder = schedule?.lastWorkOrder,
            storeScheduleName = scheduleName,
            nextOccurrence = scheduleOccurrenceDate
        )
        pDialog.appear(getString(R.string.activating))
        ZYLog.log(scheduleToUpload.toString())
        viewModel.createMaintenanceSchedule(
            StoreListSingleton.getStoreNumber(prefs),
            StoreListSingleton.satelliteNumber,
            scheduleToUpload
        )
    }

    /**
     * Reports RESULT_OK only when at least one request succeeded on this screen. Otherwise it
     * finishes without setting a result.
     */
    private fun finishActivity() {
        if (isScheduleUpdated) {
            setResult(Activity.RESULT_OK)
            finish()
        } else finish()
    }

    /**
     * Rebuilds the menu on every call. Partners get menu_activate, with the title tinted
     * status_inactive when it reads Deactivate and white when it reads Activate. Other users get
     * menu_transparent.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        menu?.clear()
        if (canActivate) {
            menuInflater.inflate(R.menu.menu_activate, menu)
            val menuItem = menu?.findItem(R.id.action_activate)
            if (isActivated) {
                val menuTitle =
                    SpannableString(getString(R.string.deactivate))
                menuTitle.setSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            this,
                            R.color.status_inactive
                        )
                    ), 0, menuTitle.length, 0
                )
                menuItem?.title = menuTitle
            } else {
                val menuTitle =
                    SpannableString(getString(R.string.activate))
                menuTitle.setSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            this,
                            R.color.white
                        )
                    ), 0, menuTitle.length, 0
                )
                menuItem?.title = menuTitle
            }
        } else {
            menuInflater.inflate(R.menu.menu_transparent, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            // Up navigation goes through finishActivity, so the result is set the same way as for
            // Back.
            android.R.id.home -> {
                finishActivity()
            }
            R.id.action_activate -> {
                // If the item is activated, then on click, we want to deactivate it
                if (isActivated) deactivateSchedule()
                // But if it it not activated, we want to route the user to the create schedule
                // activity, and we expect the new schedule's next occurrence to come back to us
                else {
                    val intent =
                        Intent(this, CreateScheduleActivity::class.java)
                    intent.putExtra("maintenance_schedule_object", schedule)
                    // The outcome returns in onActivityResult under CREATE_SCHEDULE.
                    startActivityForResult(intent, CREATE_SCHEDULE)
                }

            }
            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }

    // Overriden Methods
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Activation starts only on RESULT_OK with both SCHEDULE_NAME and SCHEDULE_OCCURRENCE_DATE
        // present. A cancelled result or a missing extra leaves the schedule unchanged.
        when (requestCode) {
            CREATE_SCHEDULE -> {
                if (resultCode == Activity.RESULT_OK) {
                    val scheduleName = data?.getStringExtra(SCHEDULE_NAME)
                    val scheduleOccurenceDate = data?.getStringExtra(
                        SCHEDULE_OCCURRENCE_DATE
                    )
                    if (scheduleName != null && scheduleOccurenceDate != null) activateSchedule(
                        scheduleName,
                        scheduleOccurenceDate
                    )
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Back also goes through finishActivity, so the updated flag reaches the caller.
     */
    override fun onBackPressed() {
        finishActivity()
    }

    /**
     * Opens the task list for the tapped equipment type, passed under the key that
     * MaintenanceTasksActivity reads.
     */
    override fun rowClicked(item: EquipmentTypesItem) {
        val intent = Intent(this, MaintenanceTasksActivity::class.java)
        intent.putExtra("equipment_type_object", item)
        startActivity(intent)
    }
}
