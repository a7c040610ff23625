/*
 * Collects a schedule name and a first occurrence date, then returns them to the calling activity
 * as a RESULT_OK intent. Text edits and date picks both call validateFields, which enables the
 * Activate menu item only when both values are non-blank. onPrepareOptionsMenu re-inflates the
 * menu and validates again, so the stored item reference always points at the current menu. The
 * date picker offers no day before today.
 */
package com.bridabex.goservice.ui.maintenance.createSchedule

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.TextView

import com.jakewharton.rxbinding2.view.clicks
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.bridabex.goservice.BaseActivity
import com.bridabex.goservice.R
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.onTextChanged
import com.bridabex.goservice.utils.reviewWorkOrderDateFormatter
import com.bridabex.goservice.utils.shortDateFormatter
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION

import java.util.Calendar
import java.util.concurrent.TimeUnit

class CreateScheduleActivity : BaseActivity() {
    /**
     * Set only by the date picker and null until a date is picked, which keeps Activate disabled
     * until then.
     */
    internal var scheduleOccurrenceDate: String? = null
    /**
     * Holds the picked day and also seeds the picker's starting year, month and day, so reopening
     * the picker shows the last choice.
     */
    internal var datePicked = Calendar.getInstance()
    private var scheduleName: String? = null
    private var now: Calendar = Calendar.getInstance()
    /**
     * Null until the menu is first prepared; the ?. in validateFields makes calls made before then
     * change nothing.
     */
    private var activateMenuItem: MenuItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_schedule, false, true, R.layout.toolbar_custom_with_cancel_menu, false)
        // The title is the chosen store's key in upper case, or empty when no store is chosen.
        findViewById<TextView>(R.id.toolbar_title).text = StoreListSingleton.chosenStoreSingleton?.storeKey?.toUpperCase() ?: ""
        setupObservers()
    }

    private fun setupObservers() {
        compositeDisposable.add(
            findViewById<TextView>(R.id.cancel_button).clicks()
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {
                    onBackPressed()
                }
        )

        compositeDisposable.add(
            findViewById<TextView>(R.id.first_occurrence_date).clicks()
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {
                    // Refresh current time.
                    refreshCurrentTime()

                    // Min date is the current time minus one second.
                    val minDateTime = Calendar.getInstance()
                    minDateTime.add(Calendar.MILLISECOND, -1000)

                    val datePickerDialog = DatePickerDialog.newInstance(
                        DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                            datePicked.set(year, monthOfYear, dayOfMonth, 0, 0, 0)

                            refreshCurrentTime()

                            findViewById<TextView>(R.id.first_occurrence_date).text = shortDateFormatter.format(datePicked.time)
                            scheduleOccurrenceDate = reviewWorkOrderDateFormatter.format(datePicked.time)
                            validateFields()
                        },
                        datePicked.get(Calendar.YEAR),
                        datePicked.get(Calendar.MONTH),
                        datePicked.get(Calendar.DAY_OF_MONTH)
                    )

                    // Days before today are greyed out in the picker.
                    datePickerDialog.minDate = minDateTime
                    datePickerDialog.show(supportFragmentManager, "Datepickerdialog")
                }
        )

        findViewById<EditText>(R.id.schedule_name_text).onTextChanged { _ -> setSummaryCounter() }

        findViewById<EditText>(R.id.schedule_name_text).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Runs on every keystroke, so the counter and the Activate state follow the text as it
            // is typed.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                setSummaryCounter()
                validateFields()
            }
        })
    }

    internal fun validateFields() {
        // Caches the current text, so the name that activateSchedule sends is the text as of the
        // last validation.
        scheduleName = findViewById<EditText>(R.id.schedule_name_text).text.toString()
        // isNullOrBlank treats a name of only spaces as missing.
        activateMenuItem?.isEnabled =
            !scheduleName.isNullOrBlank() && !scheduleOccurrenceDate.isNullOrBlank()
    }

    private fun activateSchedule() {
        val data = Intent()
        data.putExtra(SCHEDULE_NAME, scheduleName)
        data.putExtra(SCHEDULE_OCCURRENCE_DATE, scheduleOccurrenceDate)
        // The caller reads the two extras with the SCHEDULE_NAME and SCHEDULE_OCCURRENCE_DATE
        // keys.
        setResult(Activity.RESULT_OK, data)

        finish()
    }

    internal fun refreshCurrentTime() {
        now = Calendar.getInstance()
    }

    private fun setSummaryCounter() {
        findViewById<TextView>(R.id.schedule_name_counter).text =
            (30 - findViewById<EditText>(R.id.schedule_name_text).text.length).toString()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_activate -> {
                // The keyboard is hidden before finish so it does not linger over the previous
                // screen.
                hideKeyboard()
                activateSchedule()

                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Activate is enabled, each time the menu is prepared, only once both fields are valid.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // Clearing first keeps repeated preparations from stacking duplicate items.
        menu?.clear()
        menuInflater.inflate(R.menu.menu_activate, menu)

        activateMenuItem = menu?.findItem(R.id.action_activate)
        validateFields()

        return true
    }
}
