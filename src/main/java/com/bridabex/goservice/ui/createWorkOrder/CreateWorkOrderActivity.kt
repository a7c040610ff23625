/*
 * Lets the user create a service request for one piece of equipment, or review an existing work
 * order, and then hands the form to ReviewWorkOrderActivity. onCreate takes one of two paths:
 * equipment details passed in the intent go straight to proceedAfterEquipDetails, while a passed
 * work order first triggers a view-model fetch of the equipment details. View-model responses
 * arrive on publishers that setupObservables subscribes to, and consumer objects handle them with
 * this activity as their argument. validatePage checks the form, builds a CreateWorkOrderModel and
 * starts the review screen. A RESULT_OK from that screen closes this one with RESULT_OK as well.
 */
package com.bridabex.goservice.ui.createWorkOrder

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog as AndroidAlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.bridabex.goservice.BaseActivity
import com.bridabex.goservice.R
import com.bridabex.goservice.ViewModelFactory
import com.bridabex.goservice.data.model.CreateWorkOrderModel
import com.bridabex.goservice.data.model.RejectWoModel
import com.bridabex.goservice.data.model.SearchableListObjectModel
import com.bridabex.goservice.data.response.CardInfo
import com.bridabex.goservice.data.response.ComplaintTypeResponse
import com.bridabex.goservice.data.response.EquipmentDetailsResponse
import com.bridabex.goservice.data.response.WorkOrdersItem
import com.bridabex.goservice.ui.reviewWorkOrder.ReviewWorkOrderActivity
import com.bridabex.goservice.ui.uiComponents.LoggedButton
import com.bridabex.goservice.ui.uiComponents.MainTitle
import com.bridabex.goservice.ui.uiComponents.SearchableListDialog
import com.bridabex.goservice.ui.uiComponents.SearchableListDialogCallback
import com.bridabex.goservice.utils.CREATE_WORK_ORDER
import com.bridabex.goservice.utils.ImagePicker
import com.bridabex.goservice.utils.PhoneNumberTextWatcher
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.appear
import com.bridabex.goservice.utils.createWorkOrderDateFormatter
import com.bridabex.goservice.utils.formatDoubleToFormattedDecimal
import com.bridabex.goservice.utils.getString
import com.bridabex.goservice.utils.isEmailValid
import com.bridabex.goservice.utils.loadUri
import com.bridabex.goservice.utils.loadUriToCircular
import com.bridabex.goservice.utils.onTextChanged
import com.bridabex.goservice.utils.passImagePickerResult
import com.bridabex.goservice.utils.permissions.PermissionCallback
import com.bridabex.goservice.utils.permissions.PermissionUtils
import com.bridabex.goservice.utils.preferredServiceDateFormatter
import com.bridabex.goservice.utils.showAlertMessage
import com.bridabex.goservice.utils.showMessageWithCancel
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION
import com.bridabex.goservice.widget.BrandSwitch

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList
import java.util.Calendar
import java.util.NoSuchElementException
import java.util.concurrent.TimeUnit

class CreateWorkOrderActivity : BaseActivity(),
    AddPictureBottomSheetCallbacks,
    SearchableListDialogCallback {

    /**
     * Request code for camera captures, handed to ImagePicker; its results reach
     * passImagePickerResult through the else branch of onActivityResult.
     */
    private val IMAGE_PICK_CAMERA_CODE = 3
    /**
     * Request code for gallery picks, routed the same way as the camera code.
     */
    private val IMAGE_PICK_GALLERY_CODE = 4

    /**
     * Assigned in onCreate before setupObservables runs, so every subscription and request below
     * can use it.
     */
    lateinit var viewModel: CreateWorkOrderViewModel

    /**
     * Must be assigned before proceedAfterEquipDetails, populateUI or validatePage read it;
     * otherwise Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var equipDetails: EquipmentDetailsResponse
    /**
     * While null, validatePage refuses to continue unless ownerMustApprovePO is true.
     */
    var cardInfo: CardInfo? = null

    /**
     * Set in onItemSelected; validatePage blocks the Next step while it is null.
     */
    var selectedComplaintTypeId: Int? = null
    /**
     * Holds the text the user confirmed for a custom complaint type; onItemSelected sets it back
     * to null when a standard type is picked.
     */
    var customComplaintType: String? = null
    /**
     * Read by the complaint-type dialog and by onItemSelected, so it must be assigned before the
     * user can open that dialog.
     */
    lateinit var complaintsList: List<ComplaintTypeResponse>

    /**
     * Assigned only on the review path; rejectWO and the review branch of validatePage read
     * workOrderId from it.
     */
    lateinit var workOrder: WorkOrdersItem

    /**
     * URIs of attached photos in the order they were added; attachImages caps the list at five and
     * validatePage checks the count again.
     */
    var attachmentUris: ArrayList<Uri> = arrayListOf()

    /**
     * Start of the preferred service window; populateUI defaults it to 07:00 tomorrow and the date
     * listeners keep it at or before toDate.
     */
    var fromDate: Calendar = Calendar.getInstance()
    /**
     * End of the preferred service window, defaulted to 18:00 tomorrow.
     */
    var toDate: Calendar = Calendar.getInstance()
    /**
     * Replaced by a fresh model on each successful validatePage call and sent to the review
     * screen.
     */
    private var createWorkOrderModel: CreateWorkOrderModel = CreateWorkOrderModel()

    /**
     * True when the screen was opened with an existing work order; it switches the buttons, the
     * back-press message and the extras sent on.
     */
    var reviewingWO = false
    /**
     * Only the presence of the extra counts; its value is never read.
     */
    private var quickRequest = false
    var ownerMustApprovePO = false

    /**
     * Text shown as the chosen complaint type: the custom text or the standard type's name.
     */
    var selectedComplaintType: String? = null

    var now: Calendar = Calendar.getInstance()
    /**
     * Two hours after now once refreshCurrentTime has run.
     */
    var minDate: Calendar = Calendar.getInstance()

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setChildActivity(this)
        setContentView(R.layout.activity_create_work_order, true, true,
            R.layout.create_wo_toolbar, false)
        // Shows the chosen store's key in upper case, or an empty title when no store is chosen.
        findViewById<TextView>(R.id.toolbar_title).text =
            StoreListSingleton.getChosenStoreSingleton()?.storeKey?.toUpperCase() ?: ""

        var viewModelFactory = ViewModelFactory(application)
        viewModel =
            ViewModelProvider(this, viewModelFactory).get(CreateWorkOrderViewModel::class.java)

        // The watcher formats the phone field as the user types.
        findViewById<EditText>(R.id.phone_text).addTextChangedListener(
            PhoneNumberTextWatcher(
                findViewById<EditText>(R.id.phone_text)
            )
        )

        // The subscriptions are made before the equipment request below is fired, so its response
        // has a subscriber.
        setupObservables()

        // Only whether the extra exists is recorded; it is passed on to the review screen.
        quickRequest = intent.hasExtra("quick_request")

        ownerMustApprovePO = intent.getBooleanExtra("owner_must_approve_po", false)

        // An equipment extra means a new request; without one, a work-order extra is required and
        // the screen enters review mode.
        if (intent.hasExtra("equip_details_data")) {
            equipDetails = intent.getParcelableExtra("equip_details_data")!!
            proceedAfterEquipDetails()

        } else {
            workOrder = intent.getParcelableExtra("work_order_object")!!
            // The loading view stays up while the equipment details are fetched for the work
            // order.
            getLoadingWrapper().loadingView.setLoading(true)
            reviewingWO = true
            ZYLog.log("Get Equipment Details Service Called")
            // A missing store number becomes an empty string, and missing numeric ids become -1,
            // before the request is made.
            viewModel.getEquipmentDetails(
                workOrder.storeNumber ?: "",
                workOrder.satelliteNumber ?: -1,
                workOrder.storeEquipmentId ?: -1
            )
        }
    }

    /**
     * populateUI fills the fields and the default dates before setupListeners wires the buttons;
     * the complaint types are requested last.
     */
    fun proceedAfterEquipDetails() {
        populateUI()
        setupListeners()
        ZYLog.log("Get Equipment Complaint Types Service Called")
        viewModel.getEquipmentsComplaintTypes(equipDetails.equipmentTypeId)
    }

    /**
     * Each subscription is added to compositeDisposable, and each consumer receives this activity
     * to act on the result.
     */
    private fun setupObservables() {
        compositeDisposable.add(
            viewModel.publishRejectWo
                .subscribe(RejectRequestConsumer(this))
        )

        compositeDisposable.add(
            viewModel.publishEquipmentDetails
                .subscribe(EquipmentDetailsConsumer(this))
        )

        compositeDisposable.add(
            viewModel.publishEquipmentsComplaintTypes
                .subscribe(ComplaintTypesConsumer(this))
        )

        compositeDisposable.add(
            viewModel.publishPaymentDetails
                .subscribe(PaymentDetailsConsumer(this))
        )

    }

    @SuppressLint("ResourceType")
    fun setupComplaintTypeDialog() {

        compositeDisposable.add(
            RxView.clicks(findViewById<LinearLayout>(R.id.complaint_type_container))
                .map(VoidToUnit)
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {
                    val complaintsListTemp = mutableListOf<SearchableListObjectModel>()

                    for (complaint in complaintsList) {
                        // Custom entries show displayName and are flagged as custom; standard
                        // entries show name.
                        if (complaint.isCustom) {
                            complaintsListTemp.add(
                                SearchableListObjectModel(
                                    complaint.complaintTypeId,
                                    complaint.displayName,
                                    true
                                )
                            )
                        } else {
                            complaintsListTemp.add(
                                SearchableListObjectModel(
                                    complaint.complaintTypeId,
                                    complaint.name,
                                    false
                                )
                            )
                        }
                    }

                    // The order of the list comes from ComplaintTypeComparator.
                    var searchableList = complaintsListTemp.sortedWith(
                        ComplaintTypeComparator()
                    )

                    // A custom complaint entry shows the text the user typed
                    if (!customComplaintType.isNullOrEmpty()) {
                        // first throws NoSuchElementException if no entry is custom;
                        // customComplaintType is only set after a custom entry was chosen, so one
                        // exists in the list. The entry's name is changed in place to the typed
                        // text.
                        var complaintType = searchableList.first { it.isCustom }
                        complaintType.name = selectedComplaintType!!
                    }

                    val searchableListDialog =
                        SearchableListDialog(getActivity(), searchableList, this)
                    if (!searchableListDialog.isShowing) {
                        searchableListDialog.reinstateTextWatcher()
                        searchableListDialog.show()

                    }
                })
    }

    @SuppressLint("WrongConstant")
    private fun setupListeners() {
        // Records the current time and a minimum two hours later before any listener is wired.
        refreshCurrentTime()

        // throttleFirst keeps only the first tap within SHORT_THROTTLE_DURATION milliseconds, so a
        // double tap opens one chooser; the other click streams below use the same pattern.
        compositeDisposable.add(
            RxView.clicks(findViewById<TextView>(R.id.from_date))
                .map(VoidToUnit)
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {

                    showDateTimeChooser(true, fromDate) { date ->
                        fromDate = date

                        // Reference bounds for the picked time: 07:00 and 18:00 on the next day.
                        // Only their hour and minute are compared with the picked value.
                        var initialFromDate = Calendar.getInstance()
                        initialFromDate.set(Calendar.HOUR_OF_DAY, 7)
                        initialFromDate.set(Calendar.MINUTE, 0)
                        initialFromDate.add(Calendar.HOUR, 24)

                        var initialToDate = Calendar.getInstance()
                        initialToDate.set(Calendar.HOUR_OF_DAY, 18)
                        initialToDate.set(Calendar.MINUTE, 0)
                        initialToDate.add(Calendar.HOUR, 24)

                        //Validate Start Date
                        if (fromDate.get(Calendar.HOUR_OF_DAY) < initialFromDate.get(Calendar.HOUR_OF_DAY)) {
                            // When the picked hour is before 7, the whole value, date included,
                            // becomes 07:00 tomorrow; a pick at 06:45 on any day ends up as 07:00
                            // tomorrow.
                            fromDate = initialFromDate
                        } else if (fromDate.get(Calendar.HOUR_OF_DAY) > initialToDate.get(Calendar.HOUR_OF_DAY) ||
                            fromDate.get(Calendar.HOUR_OF_DAY) == initialToDate.get(Calendar.HOUR_OF_DAY) &&
                            fromDate.get(Calendar.MINUTE) > initialToDate.get(Calendar.MINUTE)
                        ) {

                            // A pick after 18:00, such as 19:30 or 18:05, is also reset to 07:00
                            // tomorrow. A pick at exactly 18:00 is kept.
                            fromDate = initialFromDate
                        }
                        //Validate From Date
                        else if (
                            fromDate.get(Calendar.HOUR_OF_DAY) == initialFromDate.get(Calendar.HOUR_OF_DAY) &&
                            fromDate.get(Calendar.MINUTE) < initialFromDate.get(Calendar.MINUTE)
                        ) {

                            fromDate = initialFromDate

                        }
                        // toDate becomes a copy, not the same object, so a later change to one
                        // Calendar does not move the other.
                        if (fromDate.after(toDate))
                            toDate = fromDate.clone() as Calendar

                        // Both labels are redrawn because toDate may have moved along with
                        // fromDate.
                        findViewById<TextView>(R.id.from_date).text =
                            preferredServiceDateFormatter.format(fromDate.time)
                        findViewById<TextView>(R.id.to_date).text =
                            preferredServiceDateFormatter.format(toDate.time)

                    }
                })


        compositeDisposable.add(
            RxView.clicks(findViewById<TextView>(R.id.to_date))
                .map(VoidToUnit)
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {

                    // The end time is capped at 18:00; there is no lower bound on it here except
                    // fromDate.
                    showDateTimeChooser(false, toDate) { date ->
                        toDate = date

                        var initialToDate = Calendar.getInstance()
                        initialToDate.set(Calendar.HOUR_OF_DAY, 18)
                        initialToDate.set(Calendar.MINUTE, 0)
                        initialToDate.add(Calendar.HOUR, 24)

                        //Validate End Date
                        if (toDate.get(Calendar.HOUR_OF_DAY) > initialToDate.get(Calendar.HOUR_OF_DAY)) {

                            // A pick at 20:15 on any day becomes 18:00 tomorrow.
                            toDate = initialToDate

                        }
                        //Validate To Date 6:PM
                        else if (toDate.get(Calendar.HOUR_OF_DAY) == initialToDate.get(Calendar.HOUR_OF_DAY)
                            && toDate.get(Calendar.MINUTE) > initialToDate.get(Calendar.MINUTE)
                        ) {
                            toDate = initialToDate
                        }


                        // An end before the start is pulled up to a copy of fromDate; for example,
                        // from 09:00 with an end picked at 08:00 gives an end of 09:00 on the same
                        // day.
                        if (toDate.before(fromDate))
                            toDate = fromDate.clone() as Calendar

                        findViewById<TextView>(R.id.from_date).text =
                            preferredServiceDateFormatter.format(fromDate.time)
                        findViewById<TextView>(R.id.to_date).text =
                            preferredServiceDateFormatter.format(toDate.time)
                    }
                })

        compositeDisposable.add(
            RxView.clicks(findViewById<LoggedButton>(R.id.add_picture_button))
                .map(VoidToUnit)
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {

                    // The bottom sheet gets this activity as its callback, so its choices return
                    // through onTakePicture or onOpenGallery.
                    val addPictureFragment = AddPictureBottomSheetFragment
                        .newInstance(this)
                    addPictureFragment.show(supportFragmentManager, addPictureFragment.tag)

                })

        compositeDisposable.add(
            RxView.clicks(findViewById<TextView>(R.id.cancel_button))
                .map(VoidToUnit)
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {
                    // Goes through the same discard confirmation as the system back button.
                    onBackPressed()
                })

        compositeDisposable.add(
            RxView.clicks(findViewById<LoggedButton>(R.id.next_button))
                .map(VoidToUnit)
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {
                    validatePage()
                })

        // In review mode the photo hint and the toolbar Next button are hidden, and the reject
        // button is shown and handled by RejectConsumer.
        if (reviewingWO) {
            findViewById<TextView>(R.id.include_photos).visibility = View.GONE
            findViewById<LoggedButton>(R.id.reject_button).visibility = View.VISIBLE

            compositeDisposable.add(
                RxView.clicks(findViewById<LoggedButton>(R.id.reject_button))
                    .map(VoidToUnit)
                    .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                    .subscribe(RejectConsumer(this))
            )
            // INVISIBLE hides the toolbar button but keeps its space in the layout.
            findViewById<TextView>(R.id.toolbar_next_button).visibility = View.INVISIBLE

        } else {
            findViewById<TextView>(R.id.include_photos).visibility = View.VISIBLE

            // For a new request, both the toolbar Next button and the bottom Next button run
            // validatePage.
            findViewById<TextView>(R.id.toolbar_next_button).visibility = View.VISIBLE

            compositeDisposable.add(
                RxView.clicks(findViewById<TextView>(R.id.toolbar_next_button))
                    .map(VoidToUnit)
                    .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                    .subscribe {
                        validatePage()
                    })


            findViewById<LoggedButton>(R.id.reject_button).visibility = View.GONE


        }


    }

    fun rejectWO() {
        // The progress dialog shows until the reject response is handled by the consumer on
        // publishRejectWo.
        getPDialog().appear(
            getString(R.string.rejecting)
        )

        ZYLog.log("Reject WO Service Called")

        // The reject request carries the work order id and an empty reason string.
        viewModel.rejectWorkOrder(workOrder.workOrderId,
            RejectWoModel(workOrder.workOrderId, ""))
    }

    fun refreshCurrentTime() {
        now = Calendar.getInstance()
        minDate = Calendar.getInstance()
        // Adding to HOUR_OF_DAY rolls over the date, so at 23:00 minDate becomes 01:00 the next
        // day.
        minDate.add(Calendar.HOUR_OF_DAY, 2)
    }

    override fun onBackPressed() {
        val backPressedMessage = if (reviewingWO)
            getString(R.string.discard_review_text)
        else
            getString(R.string.discard_request_text)
        // super.onBackPressed runs only inside the callback given to showMessageWithCancel, so
        // leaving this screen always asks for confirmation first.
        getAlertDialog().showMessageWithCancel(
            null,
            backPressedMessage,
            getString(R.string.yes),
            getString(R.string.no)
        )
        {
            super.onBackPressed()
        }
    }

    private fun populateUI() {
        // The manufacturer and model names are joined with one space.
        findViewById<TextView>(R.id.equip_name_text).text =
            "${equipDetails.manufacturerName} ${equipDetails.equipmentModelName}"
        findViewById<TextView>(R.id.equip_type_text).text = equipDetails.equipmentTypeName
        findViewById<TextView>(R.id.serial_number_text).text = "SN #${equipDetails.serialNumber}"
        findViewById<TextView>(R.id.equip_description_text).text =
            equipDetails.equipmentModelDescription

        this.loadUriToCircular(
            equipDetails.equipmentModelPath,
            findViewById<CircleImageView>(R.id.equip_image_view), true
        )
        findViewById<CircleImageView>(R.id.equip_image_view).visibility = View.VISIBLE

        //Warranty Status
        var warrantyStatusMessage = ""
        var warrantyStatusTitle = ""
        // Order of checks: retired, then expired warranty, then 1 to 30 days left, then valid. A
        // remainingExpiryDays value of 0 or 45 without the other flags gets the green valid
        // status.
        if (equipDetails.isRetired) {
            findViewById<CircleImageView>(R.id.equip_image_view)
                .setBorderColor(ContextCompat.getColor(this, R.color.grey))
            findViewById<ImageView>(R.id.equipment_warranty_status_image)
                .setImageResource(R.drawable.ic_equipment_retired)
            warrantyStatusMessage = getString(R.string.retired_equipment)
            warrantyStatusTitle = getString(R.string.equipment_status)

        } else if (equipDetails.warrantyExpired) {
            findViewById<CircleImageView>(R.id.equip_image_view)
                .setBorderColor(ContextCompat.getColor(this, R.color.app_red))
            findViewById<ImageView>(R.id.equipment_warranty_status_image)
                .setImageResource(R.drawable.ic_equipment_expired)
            warrantyStatusMessage = getString(R.string.expired_warranty)
            warrantyStatusTitle = getString(R.string.warranty_status)
        } else if (equipDetails.remainingExpiryDays in 1..30) {
            findViewById<CircleImageView>(R.id.equip_image_view)
                .setBorderColor(ContextCompat.getColor(this, R.color.app_orange))
            findViewById<ImageView>(R.id.equipment_warranty_status_image)
                .setImageResource(R.drawable.ic_equipment_warning)
            warrantyStatusMessage = getString(R.string.expiring_soon_warranty)
            warrantyStatusTitle = getString(R.string.warranty_status)
        } else {
            findViewById<CircleImageView>(R.id.equip_image_view)
                .setBorderColor(ContextCompat.getColor(this, R.color.app_green))
            findViewById<ImageView>(R.id.equipment_warranty_status_image)
                .setImageResource(R.drawable.ic_equipment_valid)
            warrantyStatusMessage = getString(R.string.valid_warranty)
            warrantyStatusTitle =  getString(R.string.warranty_status)

        }
        // The listener keeps the message and title chosen by the branches above and shows them in
        // an alert on tap.
        findViewById<ImageView>(R.id.equipment_warranty_status_image).setOnClickListener {
            getAlertDialog().showAlertMessage(
                warrantyStatusMessage,
                warrantyStatusTitle,
                getString(R.string.ok)
            )}

        // The emergency switch can be used only for equipment that allows urgent service.
        findViewById<BrandSwitch>(R.id.is_emergency_switch).isEnabled =
            equipDetails.isUrgentService

        this.getActivity().loadUri(
            equipDetails.equipmentModelPath,
            findViewById<CircleImageView>(R.id.equip_image_view), true
        )
        findViewById<CircleImageView>(R.id.equip_image_view).visibility = View.VISIBLE

        // The currency string is put directly in front of the formatted diagnostic fee.
        findViewById<TextView>(R.id.diagnostic_fee).text =
            "${equipDetails.currency}${
                formatDoubleToFormattedDecimal(
                    equipDetails.diagnosticFeeTotal
                )
            }"

        //pre-fill from StoreListSingleton
        findViewById<EditText>(R.id.phone_text).setText(StoreListSingleton.getChosenStoreSingleton()?.phone)
        // Contact fields are filled from the chosen store; the user can edit them before Next.
        findViewById<EditText>(R.id.email_text).setText(StoreListSingleton.getChosenStoreSingleton()?.email)
        findViewById<EditText>(R.id.name_text).setText("${StoreListSingleton.getChosenStoreSingleton()?.firstName} ${StoreListSingleton.getChosenStoreSingleton()?.lastName}")

        //Dates Picker
        fromDate.set(Calendar.HOUR_OF_DAY, 7)
        fromDate.set(Calendar.MINUTE, 0)
        fromDate.add(Calendar.HOUR_OF_DAY, 24)
        findViewById<TextView>(R.id.from_date).text =
            preferredServiceDateFormatter.format(fromDate.time)

        toDate.set(Calendar.HOUR_OF_DAY, 18)
        toDate.set(Calendar.MINUTE, 0)
        toDate.add(Calendar.HOUR_OF_DAY, 24)
        findViewById<TextView>(R.id.to_date).text =
            preferredServiceDateFormatter.format(toDate.time)
    }

    private fun validatePage() {
        // Besides the visible fields, a complaint type id and a payment card must both be present;
        // no card is needed when the owner must approve the order. Otherwise only the snackbar is
        // shown.
        if (findViewById<TextView>(R.id.complaint_type).text.isNotBlank()
            && findViewById<EditText>(R.id.description_text).text.isNotBlank()
            && findViewById<EditText>(R.id.name_text).text.isNotBlank()
            && findViewById<EditText>(R.id.email_text).text.isNotBlank()
            && findViewById<EditText>(R.id.phone_text).text.isNotBlank()
            && selectedComplaintTypeId != null
            && (cardInfo != null || ownerMustApprovePO)
        ) {

            // More than five attachments is rejected with an alert even when every required field
            // is filled.
            if (attachmentUris.size > 5) {
                getAlertDialog().showAlertMessage(getString(R.string.upload_limit_reached_message), getString(R.string.limit_exceeded),
                    getString(R.string.ok))
            } else if(!findViewById<EditText>(R.id.email_text).getString().isEmailValid()) {
                getAlertDialog().showAlertMessage(
                    getString(R.string.invalid_contact_email),
                    getString(R.string.invalid_email),
                    getString(R.string.ok)
                )
            } else {
                // The two dates are parsed back from the text shown on screen and reformatted with
                // createWorkOrderDateFormatter. The last argument is 1 when the equipment has no
                // storeEquipmentId and 0 otherwise.
                createWorkOrderModel = CreateWorkOrderModel(
                    StoreListSingleton.getChosenStoreSingleton()?.satelliteNumber,
                    selectedComplaintTypeId,
                    findViewById<EditText>(R.id.description_text).getString(),
                    equipDetails.storeEquipmentId,
                    StoreListSingleton.getChosenStoreSingleton()?.storeNumber,
                    findViewById<TextView>(R.id.complaint_type).getString(),
                    findViewById<EditText>(R.id.phone_text).getString(),
                    findViewById<EditText>(R.id.email_text).getString(),
                    createWorkOrderDateFormatter.format(
                        preferredServiceDateFormatter
                            .parse(findViewById<TextView>(R.id.from_date).getString())!!
                    ),
                    createWorkOrderDateFormatter.format(
                        preferredServiceDateFormatter
                            .parse(findViewById<TextView>(R.id.to_date).getString())!!
                    ), findViewById<EditText>(R.id.name_text).getString(),
                    findViewById<BrandSwitch>(R.id.is_emergency_switch).isChecked,
                    if (equipDetails.storeEquipmentId == null) 1 else 0
                )

                // The review screen receives every value it needs in extras, including the review
                // flag, the card, the equipment, the model and the photo URIs.
                val validatePageIntent = Intent(getActivity(), ReviewWorkOrderActivity::class.java)
                validatePageIntent.putExtra("reviewing_work_order", reviewingWO)
                // Only a reviewed work order has an id to pass.
                if (reviewingWO) {
                    validatePageIntent.putExtra(
                        "work_order_id",
                        workOrder.workOrderId
                    )
                }
                validatePageIntent.putExtra("credit_card_info", cardInfo)
                validatePageIntent.putExtra(
                    "owner_must_approve_po",
                    ownerMustApprovePO
                )
                validatePageIntent.putExtra(
                    "equip_details_data",
                    equipDetails
                )
                validatePageIntent.putExtra(
                    "create_wo_model",
                    createWorkOrderModel
                )
                validatePageIntent.putParcelableArrayListExtra("uri_list", attachmentUris)
                validatePageIntent.putExtra("selected_complaint_type", selectedComplaintType)
                validatePageIntent.putExtra("quick_request", quickRequest)
                // Request code CREATE_WORK_ORDER is matched in onActivityResult.
                startActivityForResult(validatePageIntent, CREATE_WORK_ORDER)
            }

        } else {
            // The snackbar is anchored to the complaint type field.
            Snackbar.make(
                findViewById<TextView>(R.id.complaint_type),
                getString(R.string.required_fields_missing),
                Snackbar.LENGTH_SHORT
            ).show()

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Success on the review screen is passed back to this screen's caller and closes this
            // screen; any other result leaves the form as it is.
            CREATE_WORK_ORDER ->
                if (resultCode == Activity.RESULT_OK) {
                    setResult(Activity.RESULT_OK, null)
                    finish()
                }
            // Request code 0 with RESULT_OK reloads the store's payment details, and
            // PaymentDetailsConsumer handles the response.
            0 -> if (resultCode == Activity.RESULT_OK) {
                getLoadingWrapper().showLoadingView()

                ZYLog.log("Get Payment Details Service Called")
                viewModel.getPaymentDetails(
                    StoreListSingleton.getStoreNumber(),
                    StoreListSingleton.getSatelliteNumber()
                )
            }
            else -> passImagePickerResult(requestCode, resultCode, data)
        }

    }

    /**
     * The camera permission granted from the prompt of onTakePicture (request 0) opens the camera.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The camera opens only if CAMERA is among the granted permissions for request 0.
        if (requestCode == 0 && PermissionUtils.isPermissionGranted(permissions, grantResults, Manifest.permission.CAMERA))
            onCameraPermissionGranted()
    }

    @SuppressLint("QueryPermissionsNeeded")
    override fun onTakePicture() {
        // When the permission is already held, the callback opens the camera at once; otherwise
        // the answer arrives in onRequestPermissionsResult under request code 0.
        PermissionUtils.requestPermissions(
            this,
            arrayOf(Manifest.permission.CAMERA),
            0,
            findViewById<LoggedButton>(R.id.add_picture_button),
            object : PermissionCallback {
                override fun permissionsAlreadyGranted() {
                    onCameraPermissionGranted()
                }
            })
    }

    override fun onOpenGallery() {
        // The images picked are delivered to attachImages in a Message.
        ImagePicker.getInstance(getActivity())
            .takeOrSelectImageWithViewController(
                getActivity(), findViewById<TextView>(
                    R.id.equip_name_text
                ), IMAGE_PICK_GALLERY_CODE
            ) { msg ->
                attachImages(msg)
                false
            }
    }

    private fun onCameraPermissionGranted() {
        // Same flow as the gallery, with the camera request code.
        ImagePicker.getInstance(getActivity())
            .takeOrSelectImageWithViewController(
                getActivity(), findViewById<TextView>(
                    R.id.equip_name_text
                ), IMAGE_PICK_CAMERA_CODE
            ) { msg ->
                attachImages(msg)
                false
            }
    }


    /**
     * Expects msg.obj to hold a list of image URIs and adds each one as a thumbnail row with its
     * own delete button, stopping at five in total.
     */
    private fun attachImages(msg: Message?) {
        for (uri in msg?.obj as List<Uri?>) {
            // Once five are attached, the snackbar is shown and the rest of the batch is dropped.
            // For example, with three attached and four picked, two are added and two are
            // discarded.
            if (attachmentUris.size == 5) {
                Snackbar.make(
                    findViewById<LoggedButton>(R.id.add_picture_button),
                    getString(R.string.photos_limit_snackbar_message),
                    Snackbar.LENGTH_SHORT
                ).show()
                return
            }
            // The row is inflated without a parent; it is added to the container at the end of
            // each loop pass.
            val liView: View = layoutInflater.inflate(R.layout.attached_image_layout, null)

            this.loadUri(
                    uri.toString(),
                    liView.findViewById<ImageView>(R.id.image_view), true,
                    R.drawable.ic_image_not_found_placeholder)

            attachmentUris.add(uri!!)

            compositeDisposable.add(
                RxView.clicks(liView.findViewById<ImageButton>(R.id.delete_button))
                    .map(VoidToUnit)
                    .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                    .subscribe {
                        // Deleting hides the row rather than removing it from the container, and
                        // removes the first equal URI from attachmentUris.
                        liView.setVisibility(View.GONE)
                        attachmentUris.remove(uri)
                    })

            findViewById<LinearLayout>(R.id.row_content_container).addView(liView)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Hides any open soft keyboard after the base class teardown.
        hideKeyboard()
    }

    override fun onItemSelected(selectedId: Int) {
        // The id is stored before the lookup below, so it is set even if the custom-text dialog is
        // then cancelled.
        selectedComplaintTypeId = selectedId
        for (complaint in complaintsList) {
            if (complaint.complaintTypeId == selectedId) {
                // A custom type opens a dialog for free text; only the OK button writes the text
                // to the field and to both complaint-type properties.
                if (complaint.isCustom) {
                    val builder = AndroidAlertDialog.Builder(this@CreateWorkOrderActivity)
                    val view = LayoutInflater.from(this@CreateWorkOrderActivity)
                        .inflate(
                            R.layout.custom_problem_type_input,
                            findViewById<MainTitle>(R.id.main_title),
                            false
                        )

                    val counterTextview: TextView = view.findViewById(R.id.problem_type_counter)
                    val problemTypeEditText: EditText = view.findViewById(R.id.problem_type_edittext)

                    builder.setView(view)
                        .setPositiveButton(
                            R.string.ok
                        ) { _, _ ->

                            selectedComplaintType = problemTypeEditText.getString()
                            customComplaintType = selectedComplaintType
                            findViewById<TextView>(R.id.complaint_type).text = selectedComplaintType
                        }
                        .setNegativeButton(
                            R.string.cancel,
                            DialogInterface.OnClickListener { _, _ ->
                                // Cancel
                            })
                    val dialog = builder.create()
                    // PositiveButtonEnabler is attached on show, and ProblemTypeTextChangeHandler
                    // runs on each edit with the counter, the field and the dialog.
                    dialog.setOnShowListener(PositiveButtonEnabler(dialog, problemTypeEditText))
                    problemTypeEditText.onTextChanged(
                        ProblemTypeTextChangeHandler(counterTextview, problemTypeEditText, dialog))

                    // The field is prefilled with the last shown complaint text, then cleared
                    // again if no custom text was ever confirmed. A previous standard name such as
                    // the one from a non-custom pick therefore does not appear.
                    if(!selectedComplaintType.isNullOrEmpty())
                        problemTypeEditText.setText(selectedComplaintType)

                    if(customComplaintType.isNullOrEmpty())
                        problemTypeEditText.text?.clear()
                    dialog.show()
                } else {
                    // A standard type shows its name and clears any custom text.
                    selectedComplaintType = complaint.name
                    customComplaintType = null
                    findViewById<TextView>(R.id.complaint_type).text = selectedComplaintType
                }
                return

            }
        }
        // Reached only when no complaint in complaintsList has the selected id.
        throw NoSuchElementException("Collection contains no element matching the predicate.")
    }

    /**
     * Closing the list without a choice leaves the current selection unchanged.
     */
    override fun onCancel() {}

}
