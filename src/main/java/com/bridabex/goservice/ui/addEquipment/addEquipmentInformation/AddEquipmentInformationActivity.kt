/*
 * Android screen where the user fills in manufacturer, model, serial number and warranty dates for
 * a new piece of equipment of the type passed in the launching intent. onCreate wires the toolbar
 * and cancel actions, subscribes to the view model's three request streams, sets up the two date
 * pickers and the serial-number listener, then asks for manufacturers. Each request the view model
 * emits is run on a new thread, and a fresh observer handles it on the main thread. Picking a
 * manufacturer clears the model and loads that manufacturer's models. Every edit re-runs
 * validateForm to gate both add actions. A successful add finishes with RESULT_OK.
 */
package com.bridabex.goservice.ui.addEquipment.addEquipmentInformation

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.bridabex.goservice.BaseActivity
import com.bridabex.goservice.R
import com.bridabex.goservice.ViewModelFactory
import com.bridabex.goservice.data.model.ManufacturerModel
import com.bridabex.goservice.data.model.SearchableListObjectModel
import com.bridabex.goservice.data.response.EquipmentModelResponse
import com.bridabex.goservice.data.response.SuccessAddEquipmentResponse
import com.bridabex.goservice.ui.uiComponents.SearchableListDialog
import com.bridabex.goservice.ui.uiComponents.SearchableListDialogCallback
import com.bridabex.goservice.utils.appear
import com.bridabex.goservice.utils.createWorkOrderDateFormatter
import com.bridabex.goservice.utils.dismissDialog
import com.bridabex.goservice.utils.getErrorMessageFromThrowable
import com.bridabex.goservice.utils.getString
import com.bridabex.goservice.utils.isNullOrBlank
import com.bridabex.goservice.utils.onTextChanged
import com.bridabex.goservice.utils.shortDateFormatter
import com.bridabex.goservice.utils.showZyToast
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_add_equipment_information.*
import kotlinx.android.synthetic.main.toolbar_custom_with_cancel.*

import java.util.Calendar
import java.util.concurrent.TimeUnit

class AddEquipmentInformationActivity : BaseActivity() {

    private lateinit var viewModel: AddEquipmentInformationViewModel
    /**
     * Stays -1 when the intent has no "equip_type_id" extra, and that value is then sent as is to
     * both lookups.
     */
    private var equipTypeId = -1
    private var equipTypeName = ""
    private lateinit var manufacturersList: List<ManufacturerModel>
    /**
     * Assigned only in the manufacturer dialog callback; the model lookup and addEquipment read
     * it.
     */
    private lateinit var selectedManufacturer: ManufacturerModel
    /**
     * Null until a model is picked and reset to null whenever the manufacturer changes, so a model
     * from another manufacturer is never kept.
     */
    private var selectedModel: EquipmentModelResponse? = null
    private lateinit var modelsList: List<EquipmentModelResponse>
    /**
     * Null until onCreateOptionsMenu runs, which is why validateForm uses a safe call and, before
     * that, only updates add_button.
     */
    private var addMenuItem: MenuItem? = null

    /**
     * Both start at the current moment, so the first picker opens on today; a picked date is
     * stored at midnight with zero milliseconds.
     */
    var fromDate = Calendar.getInstance()
    var toDate = Calendar.getInstance()
    private var now = Calendar.getInstance()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setChildActivity(this)
        this.setContentView(R.layout.activity_add_equipment_information, true, true, R.layout.toolbar_custom_with_cancel, false)

        // Setting toolbar store name in the text view
        val mText = this.findViewById<TextView>(R.id.toolbar_title)
        // Falls back to an empty title when no store has been chosen.
        mText.text = StoreListSingleton.getChosenStoreSingleton()?.storeKey?.toUpperCase() ?: ""

        // Setting click for toolbar image
        this.compositeDisposable.add(RxView.clicks(toolbar_image)
            .map(VoidToUnit)
            .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
            .subscribe {
                // throttleFirst keeps only the first tap in each SHORT_THROTTLE_DURATION window,
                // so a double tap triggers one action.
                goHome()
            })

        this.compositeDisposable.add(RxView.clicks(toolbar_title)
            .map(VoidToUnit)
            .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
            .subscribe {
                goHome()
            })

        this.compositeDisposable.add(RxView.clicks(cancel_button)
            .map(VoidToUnit)
            .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
            .subscribe {
                // RESULT_CANCELED lets the caller tell a cancel apart from a successful add, which
                // returns RESULT_OK.
                setResult(Activity.RESULT_CANCELED)
                this.finish()
            })

        viewModel = ViewModelProvider(this, ViewModelFactory(this.application)).get(AddEquipmentInformationViewModel::class.java)

        equipTypeId = this.intent.getIntExtra("equip_type_id", -1)
        equipTypeName = this.intent.getStringExtra("equip_type_name")

        this.main_title.setTitle(String.format(getString(R.string.add_new_equip_type), equipTypeName))

        // Observers are attached before getManufacturersByEquipType so the activity is already
        // listening when the manufacturer request is handed out.
        setupObservers()
        setupDatePickers()
        setupListeners()
        getManufacturersByEquipType()
    }

    private fun setupListeners() {
        this.compositeDisposable.add(RxView.clicks(add_button)
            .map(VoidToUnit)
            .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
            .subscribe {
                addEquipment()
            })

        // Typing in the serial field re-checks the form on every change, since the serial number
        // is one of the five required fields.
        this.serial_number.onTextChanged {
            validateForm()
        }
    }

    /**
     * The same check drives the toolbar menu item and the on-screen button, so the two never
     * disagree.
     */
    private fun validateForm() {
        this.addMenuItem?.isEnabled = isMenuItemEnabled()
        add_button.isEnabled = isMenuItemEnabled()
    }

    private fun setupDatePickers() {
        this.compositeDisposable.add(RxView.clicks(startDateContainer)
            .map(VoidToUnit)
            .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
            .subscribe {
                refreshCurrentTime()
                val dpd = DatePickerDialog.newInstance({ _, year, monthOfYear, dayOfMonth ->
                    fromDate.set(year, monthOfYear, dayOfMonth, 0, 0, 0)
                    fromDate.set(Calendar.MILLISECOND, 0)
                    refreshCurrentTime()
                    // Push an already chosen end date to one day after the new start date
                    if (fromDate > toDate) {
                        if (warranty_end_date.text.isNotBlank()) {
                            toDate.time = fromDate.time
                            toDate.add(Calendar.HOUR_OF_DAY, 24)
                            warranty_end_date.text = shortDateFormatter.format(toDate.time)
                        }
                    }
                    this.warranty_start_date.text = shortDateFormatter.format(fromDate.time)
                    this.validateForm()
                }, fromDate.get(Calendar.YEAR), fromDate.get(Calendar.MONTH), fromDate.get(Calendar.DAY_OF_MONTH))
                dpd.show(this.supportFragmentManager, "Datepickerdialog")
            })

        this.compositeDisposable.add(RxView.clicks(expiryDateContainer)
            .map(VoidToUnit)
            .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
            .subscribe {
                val dpd = DatePickerDialog.newInstance({ _, year, monthOfYear, dayOfMonth ->
                    toDate.set(year, monthOfYear, dayOfMonth, 0, 0, 0)
                    toDate.set(Calendar.MILLISECOND, 0)

                    // Pull an already chosen start date to one day before the new end date
                    if (fromDate > toDate) {
                        if (warranty_start_date.text.isNotBlank()) {
                            fromDate.time = toDate.time
                            fromDate.add(Calendar.HOUR_OF_DAY, -24)
                            warranty_start_date.text = shortDateFormatter.format(fromDate.time)
                        }
                    }
                    this.warranty_end_date.text = shortDateFormatter.format(toDate.time)
                    this.validateForm()
                }, toDate.get(Calendar.YEAR), toDate.get(Calendar.MONTH), toDate.get(Calendar.DAY_OF_MONTH))
                dpd.show(this.supportFragmentManager, "Datepickerdialog")
            })
    }

    private fun refreshCurrentTime() {
        now = Calendar.getInstance()
    }

    private fun getManufacturersByEquipType() {
        ZYLog.log("Get Manufacturers by Equipment Type Service Called")
        this.viewModel.getManufacturersByEquipType(equipTypeId)
    }

    private fun setupObservers() {
        // Each emission is itself a request observable. Subscribing on a new thread keeps the
        // network call off the UI thread, and observing on the main thread lets the observers
        // touch views.
        this.compositeDisposable.add(this.viewModel.publishManufacturersByEquipmentType
            .subscribe { request ->
                request.subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this.getManufacturersByEquipTypeObserver())
            })

        this.compositeDisposable.add(this.viewModel.publishModelsByEquipTypeManufacturer
            .subscribe { request ->
                request.subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this.getModelsByEquipTypeManufacturerObserver())
            })

        this.compositeDisposable.add(this.viewModel.publishAddStoreEquipment
            .subscribe { request ->
                request.subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this.getAddStoreEquipmentObserver())
            })
    }

    /**
     * Each observer is added to compositeDisposable so it is disposed together with the activity's
     * other subscriptions.
     */
    private fun getAddStoreEquipmentObserver(): DisposableObserver<SuccessAddEquipmentResponse?> {
        val disposable = object : DisposableObserver<SuccessAddEquipmentResponse?>() {
            override fun onError(throwable: Throwable) {
                dismissDialog(pDialog)
                ZYLog.log("Add Store Equipment Service Error")
                val errorMessage = appErrorConverter.getErrorMessageFromThrowable(throwable)
                // The retry action re-runs addEquipment, which re-reads the form as it is at that
                // moment.
                showServiceErrorSnackbar(this@AddEquipmentInformationActivity.manufacturer, errorMessage, R.string.retry,
                    Handler.Callback { _ ->
                        addEquipment()
                        true })
            }

            // Under the Rx contract, onComplete follows only a stream that did not fail, so the
            // screen closes with RESULT_OK only after a successful add.
            override fun onComplete() {
                ZYLog.log("Add Store Equipment Service Success")
                this@AddEquipmentInformationActivity.setResult(Activity.RESULT_OK, null)
                this@AddEquipmentInformationActivity.finish()
            }

            // The response content is not used; it only ends the progress dialog opened in
            // addEquipment.
            override fun onNext(response: SuccessAddEquipmentResponse) {
                dismissDialog(pDialog)
            }
        }
        this.compositeDisposable.add(disposable)
        return disposable
    }

    private fun getModelsByEquipTypeManufacturerObserver(): DisposableObserver<List<EquipmentModelResponse>?> {
        val disposable = object : DisposableObserver<List<EquipmentModelResponse>?>() {
            override fun onError(throwable: Throwable) {
                dismissDialog(pDialog)
                ZYLog.log("Get Models By Equip Type Manufacturer Service Error")
                val errorMessage = appErrorConverter.getErrorMessageFromThrowable(throwable)
                // Retry re-requests the models for whichever manufacturer is selected when the
                // snackbar is tapped.
                showServiceErrorSnackbar(this@AddEquipmentInformationActivity.manufacturer, errorMessage, R.string.retry,
                    Handler.Callback { _ ->
                        getModelsByEquipTypeManufacturer()
                        true })
            }

            override fun onComplete() {
                ZYLog.log("Get Models By Equip Type Manufacturer Service Success")
            }

            // This dismisses the progress dialog shown by getModelsByEquipTypeManufacturer;
            // onError dismisses it on failure.
            override fun onNext(models: List<EquipmentModelResponse>) {
                dismissDialog(pDialog)
                modelsList = models
                // An empty list only shows a toast, builds no dialog and unbinds the previous
                // manufacturer's one. The model field was cleared before the request, so it stays
                // blank and the add actions stay disabled.
                if (models.isEmpty()) {
                    model_container.setOnClickListener(null)
                    showZyToast(this@AddEquipmentInformationActivity.layoutInflater, model_container.context, getString(R.string.no_models_registered))
                } else {
                    setupModelDialog()
                }
            }
        }
        this.compositeDisposable.add(disposable)
        return disposable
    }

    private fun getManufacturersByEquipTypeObserver(): DisposableObserver<List<ManufacturerModel>?> {
        val disposable = object : DisposableObserver<List<ManufacturerModel>?>() {
            // This lookup uses the full-screen loadingWrapper instead of pDialog; on failure it
            // shows the error message, and tapping it repeats the request.
            override fun onError(throwable: Throwable) {
                ZYLog.log("Get Manufacturers by Equipment Type Service Error")
                val errorMessage = appErrorConverter.getErrorMessageFromThrowable(throwable)
                loadingWrapper.loadingView.set(false, errorMessage, View.OnClickListener {
                    getManufacturersByEquipType()
                })
            }

            override fun onComplete() {
                ZYLog.log("Get Manufacturers by Equipment Type Service Success")
                // The content view appears on completion even when the list was empty, so the form
                // is visible but the manufacturer cannot be chosen.
                loadingWrapper.showContentView()
            }

            override fun onNext(manufacturers: List<ManufacturerModel>) {
                manufacturersList = manufacturers
                // With no manufacturers, no dialog is bound to manufacturer_container, so the
                // manufacturer field stays blank and both add actions stay disabled.
                if (manufacturers.isEmpty()) {
                    showZyToast(this@AddEquipmentInformationActivity.layoutInflater, model_container.context, getString(R.string.no_manufacturers_registered))
                } else {
                    setupManufacturerTypeDialog()
                }
            }
        }
        this.compositeDisposable.add(disposable)
        return disposable
    }

    private fun setupModelDialog() {
        // The dialog only knows id and display name pairs; its callback maps the chosen id back to
        // the full model through modelsList.
        val arrayMenu = ArrayList<SearchableListObjectModel>()
        modelsList.forEach {
            arrayMenu.add(SearchableListObjectModel(it.id, it.modelName))
        }

        val dialog = SearchableListDialog(this.activity, arrayMenu, object : SearchableListDialogCallback {
            override fun onItemSelected(selectedId: Int) {
                // first returns the earliest entry with that id; the ids offered come from this
                // same list.
                selectedModel = modelsList.first { it.id == selectedId }
                this@AddEquipmentInformationActivity.validateForm()
                this@AddEquipmentInformationActivity.model.text = selectedModel?.modelName
            }
        })

        model_container.isFocusable = true
        model_container.isClickable = true
        // RxView.clicks installs the view's single click listener, so this replaces the listener
        // bound for a previous manufacturer's model list.
        this.compositeDisposable.add(RxView.clicks(model_container)
            .map(VoidToUnit)
            .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
            .subscribe {
                // The isShowing check keeps repeated taps from opening the dialog twice; the text
                // watcher is restored before each show.
                if (!dialog.isShowing()) {
                    dialog.reinstateTextWatcher()
                    dialog.show()
                }
            })
    }

    private fun setupManufacturerTypeDialog() {
        val arrayMenu = ArrayList<SearchableListObjectModel>()
        manufacturersList.forEach {
            arrayMenu.add(SearchableListObjectModel(it.manufacturerId, it.manufacturerName))
        }

        val dialog = SearchableListDialog(this.activity, arrayMenu, object : SearchableListDialogCallback {
            override fun onItemSelected(selectedId: Int) {
                // The old model is cleared and the form re-checked before the new models load, so
                // the add actions are disabled while the lookup runs.
                selectedManufacturer = manufacturersList.first { it.manufacturerId == selectedId }
                this@AddEquipmentInformationActivity.manufacturer.text = selectedManufacturer.manufacturerName
                resetSelectedModel()
                this@AddEquipmentInformationActivity.validateForm()
                getModelsByEquipTypeManufacturer()
            }
        })

        this.compositeDisposable.add(RxView.clicks(manufacturer_container)
            .map(VoidToUnit)
            .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
            .subscribe {
                if (!dialog.isShowing()) {
                    dialog.reinstateTextWatcher()
                    dialog.show()
                }
            })
    }

    /**
     * Clearing the text matters because isMenuItemEnabled reads the model field, not
     * selectedModel.
     */
    private fun resetSelectedModel() {
        selectedModel = null
        model.text = null
    }

    /**
     * The progress dialog shown here is closed by the models observer, in onNext or onError.
     */
    private fun getModelsByEquipTypeManufacturer() {
        appear(pDialog, getString(R.string.loading_))
        ZYLog.log("Get Models By Equip Type Manufacturer Service Called")
        this.viewModel.getModelsByEquipTypeManufacturer(equipTypeId, selectedManufacturer.manufacturerId)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.add_equipment_menu, menu)
        addMenuItem = menu.findItem(R.id.action_add)
        // The menu is created after onCreate, so the form is re-checked here to give the new item
        // its correct enabled state.
        validateForm()
        return true
    }

    /**
     * True only when all five fields have non-blank text; it checks the displayed text, not the
     * selected objects or Calendars.
     */
    private fun isMenuItemEnabled(): Boolean {
        return !(manufacturer.isNullOrBlank() || model.isNullOrBlank() || serial_number.isNullOrBlank() ||
                warranty_start_date.isNullOrBlank() || warranty_end_date.isNullOrBlank())
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_add -> {
                ZYLog.logButtonClick("Add Equipment")
                addEquipment()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Callers are the add button, the menu item and the error snackbar's retry action.
     */
    private fun addEquipment() {
        appear(pDialog, getString(R.string.adding_))
        ZYLog.log("Add Store Equipment Service Called")
        // -1 is sent when no model is selected, and also when no satellite number is stored.
        val modelId: Int = this.selectedModel?.id ?: -1
        val manufacturerId = selectedManufacturer.manufacturerId
        val storeNumber = StoreListSingleton.getStoreNumber(this.prefs)
        val satelliteNumber = StoreListSingleton.getSatelliteNumberInt()?: -1
        val serialNumber = serial_number.text.toString()
        // The dates are re-parsed from the displayed text with shortDateFormatter and re-formatted
        // with createWorkOrderDateFormatter, so the visible fields, not fromDate and toDate, are
        // what gets sent.
        val startDate= createWorkOrderDateFormatter.format(shortDateFormatter.parse(warranty_start_date.getString()))
        val endDate = createWorkOrderDateFormatter.format(shortDateFormatter.parse(warranty_end_date.getString()))
        this.viewModel.addStoreEquipment(false, modelId, manufacturerId, storeNumber, satelliteNumber, serialNumber, startDate, endDate)
    }
}
