/*
 * Shows a work order request for the user to confirm, then sends it when the pay-and-submit button
 * is tapped. onCreate reads the request, equipment, card and flags from the launching Intent,
 * fills the screen in populateUI, and wires the view model's published observables to the
 * observers defined here. A submit runs as a chain of calls: addEquipment if the equipment has no
 * store id yet, then createOrUpdateWorkOrder, then saveAttachments for new orders with photos,
 * then closeOnSuccessfulCreation. Each step shows the shared progress dialog, and each failure
 * offers a Retry snackbar that repeats only the failed step. The workOrderId, createWorkOrderModel
 * and equipDetails fields carry results from one step to the next.
 */
package com.bridabex.goservice.ui.reviewWorkOrder

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.lifecycle.ViewModelProvider

import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding2.view.clicks
import com.bridabex.goservice.BaseActivity
import com.bridabex.goservice.R
import com.bridabex.goservice.ViewModelFactory
import com.bridabex.goservice.data.model.CreateWorkOrderModel
import com.bridabex.goservice.data.model.UpdateWorkOrderModel
import com.bridabex.goservice.data.response.AddAttachmentsResponse
import com.bridabex.goservice.data.response.CardInfo
import com.bridabex.goservice.data.response.EquipmentDetailsResponse
import com.bridabex.goservice.data.response.SuccessAddEquipmentResponse
import com.bridabex.goservice.data.response.WorkOrdersItem
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.UserUtils
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.appear
import com.bridabex.goservice.utils.createWorkOrderDateFormatter
import com.bridabex.goservice.utils.dismissDialog
import com.bridabex.goservice.utils.displayUrgentPopUp
import com.bridabex.goservice.utils.fileDateFormatter
import com.bridabex.goservice.utils.formatDoubleToFormattedDecimal
import com.bridabex.goservice.utils.getErrorMessageFromThrowable
import com.bridabex.goservice.utils.loadUri
import com.bridabex.goservice.utils.permissions.PermissionCallback
import com.bridabex.goservice.utils.permissions.PermissionUtils
import com.bridabex.goservice.utils.permissions.SnackBarCallback
import com.bridabex.goservice.utils.preferredServiceDateFormatter
import com.bridabex.goservice.utils.LONG_THROTTLE_DURATION
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_review_work_order.*
import kotlinx.android.synthetic.main.toolbar_custom.*

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Every network result arrives on the main thread through one of the four DisposableObserver
 * getters, and every getter registers its observer with compositeDisposable.
 */
class ReviewWorkOrderActivity : BaseActivity() {
    private lateinit var viewModel: ReviewWorkOrderViewModel

    private var cardInfo: CardInfo? = null
    /**
     * True selects the update path in createOrUpdateWorkOrder, skips attachment upload after a
     * create, and switches the final snackbar text to the updated message.
     */
    var reviewingWO = false
    /**
     * Stays -1 unless the Intent supplies an id; the onNext of the create and update observers
     * overwrites it, and the attachment upload and final message both read it.
     */
    var workOrderId = -1
    var createWorkOrderModel = CreateWorkOrderModel()
    /**
     * Each URI becomes one thumbnail in populateUI and one copied .jpg file in getAttachmentFiles,
     * in the same order.
     */
    var attachmentUris = ArrayList<Uri>()
    /**
     * Assigned in onCreate before populateUI runs; the add-equipment observer later writes the new
     * storeEquipmentId into it.
     */
    lateinit var equipDetails: EquipmentDetailsResponse

    private var retrying: Boolean = false
    private var selectedComplaintType: String? = null
    /**
     * When true, the card section is hidden, the button reads "submit for review", and non-partner
     * users see the sending message while the order is created.
     */
    private var ownerMustApprovePO: Boolean = false
    /**
     * Decides where closeOnSuccessfulCreation goes: home when true, otherwise back to the caller
     * with RESULT_OK.
     */
    private var quickRequest: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        childActivity = this

        setContentView(
            R.layout.activity_review_work_order,
            wrapLoading = false,
            wrapToolbar = true,
            customToolbarId = R.layout.toolbar_custom,
            dropShadow = false
        )
        setHomeButtonEnabled()

        // Shows the chosen store's key in upper case, or a blank title when no store is chosen.
        toolbar_title.text = StoreListSingleton.chosenStoreSingleton?.storeKey?.toUpperCase() ?: ""

        viewModel = ViewModelProvider(this, ViewModelFactory(application)).get(ReviewWorkOrderViewModel::class.java)

        // All extras must be read before populateUI, because it reads createWorkOrderModel,
        // equipDetails, attachmentUris, cardInfo and the flags directly.
        cardInfo = intent.getParcelableExtra("credit_card_info")
        reviewingWO = intent.getBooleanExtra("reviewing_work_order", false)
        workOrderId = intent.getIntExtra("work_order_id", -1)
        createWorkOrderModel = intent.getParcelableExtra("create_wo_model")
        attachmentUris = intent.getParcelableArrayListExtra("uri_list")
        equipDetails = intent.getParcelableExtra("equip_details_data")
        selectedComplaintType = intent.getStringExtra("selected_complaint_type")
        ownerMustApprovePO = intent.getBooleanExtra("owner_must_approve_po", false)
        quickRequest = intent.getBooleanExtra("quick_request", false)

        populateUI()

        // Subscriptions to the view model's streams are set up before the submit button is wired,
        // so a result cannot arrive before its observer is in place.
        createDisposables()

        // throttleFirst lets the first tap through and drops further taps for
        // LONG_THROTTLE_DURATION milliseconds, so a double tap does not send the request twice.
        compositeDisposable.add(
            pay_and_submit_button.clicks().throttleFirst(LONG_THROTTLE_DURATION, TimeUnit.MILLISECONDS).subscribe {
                // A null storeEquipmentId means the equipment is not yet registered to the store,
                // so it is added first; its observer then continues with createOrUpdateWorkOrder.
                if (createWorkOrderModel.storeEquipmentId == null) {
                    addEquipment()
                } else {
                    createOrUpdateWorkOrder()
                }
            }
        )
    }

    /**
     * Each published item is itself an observable. It runs on a new thread and is observed on the
     * main thread. Reading the getter inside the lambda builds a fresh observer for every
     * emission, so a retry never reuses an observer that has already terminated.
     */
    private fun createDisposables() {
        compositeDisposable.add(
            viewModel.publishAddAttachments.subscribe { observable ->
                observable
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(addAttachmentsDisposable)
            }
        )

        compositeDisposable.addAll(
            viewModel.publishCreateWorkOrder.subscribe { observable ->
                observable
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(createWorkOrderDisposable)
            }
        )

        compositeDisposable.addAll(
            viewModel.publishUpdateWorkOrder.subscribe { observable ->
                observable
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(updateWorkOrderDisposable)
            }
        )

        compositeDisposable.add(
            viewModel.publishAddStoreEquipment.subscribe { observable ->
                observable
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(addStoreEquipmentObserver)
            }
        )
    }

    /**
     * Runs after the store equipment is added. On success it stores the returned id in both
     * equipDetails and createWorkOrderModel, so a later retry skips the add step, and then creates
     * or updates the order.
     */
    private val addStoreEquipmentObserver: DisposableObserver<SuccessAddEquipmentResponse>
        get() {
            val obs = object : DisposableObserver<SuccessAddEquipmentResponse>() {
                override fun onComplete() {
                    ZYLog.log("Add Store Equipment Service Success")
                }

                override fun onNext(resp: SuccessAddEquipmentResponse) {
                    pDialog.dismissDialog()
                    // The id comes through safe calls, so a response without equipmentDetails
                    // leaves both ids null; the order request is still sent.
                    equipDetails.storeEquipmentId = resp.equipmentDetails?.storeEquipmentId
                    createWorkOrderModel.storeEquipmentId = resp.equipmentDetails?.storeEquipmentId

                    createOrUpdateWorkOrder()
                }

                override fun onError(e: Throwable) {
                    pDialog.dismissDialog()
                    ZYLog.log("Add Store Equipment Service Error")

                    val errorMessage = appErrorConverter.getErrorMessageFromThrowable(e)

                    // The retry checks storeEquipmentId again, so it adds the equipment only if no
                    // id has been saved yet.
                    showServiceErrorSnackbar(summary_text, errorMessage, R.string.retry,
                        Handler.Callback {
                            if (createWorkOrderModel.storeEquipmentId == null) {
                                addEquipment()
                            } else {
                                createOrUpdateWorkOrder()
                            }
                            true
                        })
                }
            }
            // Registering the observer lets the activity's compositeDisposable dispose it together
            // with the click subscriptions.
            compositeDisposable.add(obs)
            return obs
        }

    /**
     * Fills every view from the Intent data and wires the phone, email and urgent-icon taps; it
     * must run after the extras are read in onCreate.
     */
    private fun populateUI() {
        summary_text.text = createWorkOrderModel.title
        description_text.text = createWorkOrderModel.description

        equip_type_name_text.text = equipDetails.equipmentTypeName
        equip_type_text.text = "${equipDetails.manufacturerName} ${equipDetails.equipmentModelName}"

        // Each fee line is the currency text followed by the formatted amount; the total,
        // diagnostic fee and commission come from separate fields of equipDetails and are not
        // added up here.
        total_fees.text = "${equipDetails.currency}${equipDetails.diagnosticFeeTotal.formatDoubleToFormattedDecimal()}"
        diagnostic_fees.text = "${equipDetails.currency}${equipDetails.diagnosticFeeToUse.formatDoubleToFormattedDecimal()}"
        transaction_fee.text = "${equipDetails.currency}${equipDetails.diagnosticFeeCommission.formatDoubleToFormattedDecimal()}"
        transaction_fee_text.text = "Transaction Fee (${equipDetails.diagnosticFeeCommissionPct.formatDoubleToFormattedDecimal(true)}%)"

        loadUri(activity, equipDetails.equipmentModelPath, equip_image_view, true)
        equip_image_view.visibility = View.VISIBLE

        // The schedule strings are parsed with createWorkOrderDateFormatter and shown again with
        // preferredServiceDateFormatter; the model itself is left unchanged here.
        from_date.text = preferredServiceDateFormatter.format(createWorkOrderDateFormatter.parse(createWorkOrderModel.scheduleFrom))
        to_date.text = preferredServiceDateFormatter.format(createWorkOrderDateFormatter.parse(createWorkOrderModel.scheduleTo))

        // The card line shows the type, a mask and the last four digits, for example "VISA ****
        // 1234", plus month and year after "Exp". The icon loads only when a URL is present.
        if (cardInfo != null) {
            credit_card_number.text = "${cardInfo!!.type} **** ${cardInfo!!.lastFourDigits}"
            credit_card_expiration.text = "Exp${cardInfo!!.expDateMonth}/${cardInfo!!.expDateYear}"
            if (!cardInfo!!.typeIcon.isNullOrEmpty()) {
                loadUri(activity, cardInfo!!.typeIcon!!, credit_card_image, true, R.drawable.ic_image_not_found_placeholder)
            }
        }

        service_company_name.text = equipDetails.serviceProviderName
        service_company_phone.text = equipDetails.serviceProviderPhone

        // A missing street becomes a line break and a missing city or state becomes blank, so the
        // string resource always gets three arguments.
        service_company_address.text = String.format(
            getString(R.string.service_provider_address), equipDetails.serviceProviderStreet
                ?: "\n", equipDetails.serviceProviderCity ?: "", equipDetails.serviceProviderState
                ?: ""
        )

        compositeDisposable.add(
            service_company_phone.clicks().throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS).subscribe {
                // Request code 9 must match the case in onRequestPermissionsResult. If the
                // permission is already granted, the callback dials at once without waiting for
                // that result.
                PermissionUtils.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), 9, service_company_address, object : PermissionCallback {
                    override fun permissionsAlreadyGranted() {
                        onCallPermissionGranted()
                    }
                })
            }
        )

        service_company_email.text = equipDetails.serviceProviderEmail

        compositeDisposable.add(
            service_company_email.clicks().throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS).subscribe {
                // ACTION_SEND_MULTIPLE with text/plain and the provider address in EXTRA_EMAIL
                // lets the user pick an email app with the recipient filled in.
                val emailIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
                emailIntent.type = "text/plain"
                emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(equipDetails.serviceProviderEmail))
                startActivity(emailIntent)
            }
        )

        loadUri(this, equipDetails.serviceProviderLogoPath, service_company_logo, true, R.drawable.ic_serviceproviderplaceholder)

        // IMAGES

        if (attachmentUris.isNotEmpty()) {
            no_attached_photos.visibility = View.GONE
            horizontal_photos_scroll_view.visibility = View.VISIBLE

            // One ImageView is built per URI and added to row_content_container in list order. A
            // URI with a blank path still gets its view, showing only the rounded background.
            for (uri in attachmentUris) {
                // attach n number of images
                val imageView = ImageView(row_content_container.context)
                // Layout params take pixels, so each thumbnail is 180 by 180 pixels with a 20
                // pixel gap on its right, whatever the screen density.
                val layoutParams = LinearLayout.LayoutParams(180, 180)
                layoutParams.rightMargin = 20
                imageView.setLayoutParams(layoutParams)
                imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                imageView.setBackgroundResource(R.drawable.rounder_corners_bg)
                row_content_container.addView(imageView)

                if (!uri.path.isNullOrBlank()) {
                    loadUri(activity, uri.toString(), imageView, true, R.drawable.ic_image_not_found_placeholder)
                }
            }
        } else {
            no_attached_photos.visibility = View.VISIBLE
            horizontal_photos_scroll_view.visibility = View.GONE
        }

        // Only the approval case relabels the button; otherwise its label stays as set in the
        // layout and the card section is shown.
        if (ownerMustApprovePO) {
            pay_and_submit_button.text = getString(R.string.submit_for_review)
            credit_card_container.visibility = View.GONE
        } else {
            credit_card_container.visibility = View.VISIBLE
        }

        // INVISIBLE rather than GONE keeps the icon's space in the layout when the request is not
        // urgent.
        warning_image.visibility = if (createWorkOrderModel.isUrgent) { View.VISIBLE } else { View.INVISIBLE }

        if (createWorkOrderModel.isUrgent) {
            warning_image.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    alertDialog.displayUrgentPopUp()
                }
            })
        }
    }

    /**
     * Copies every attachment into app storage, then uploads the files for workOrderId. It runs
     * only after the create observer has stored the new id.
     */
    fun saveAttachments() {
        val files = getAttachmentFiles()

        ZYLog.log("Add Attachments Service Called")
        // Replaces the create step's progress text; the dialog stays open until the attachments
        // observer's onNext or onError.
        pDialog.appear(getString(R.string.attaching_))
        viewModel.addAttachments(workOrderId, true, files)
    }

    /**
     * Files are named "serviceProvider" plus the current time, a dash and the index, for example
     * "...-0.jpg", "...-1.jpg" and "...-2.jpg" for three URIs, so names stay distinct within one
     * call even when the time text is the same.
     */
    private fun getAttachmentFiles(): ArrayList<File> {
        val files = ArrayList<File>()

        var index = 0
        for (uri in attachmentUris) {
            val f = File(getExternalFilesDir(null), "serviceProvider" + fileDateFormatter.format(Date()) + "-" +  index.toString() + ".jpg")
            contentUriToFile(uri, f)
            files.add(f)
            index++
        }
        return files
    }

    /**
     * Copies the content URI's bytes into targetFile in 1024-byte chunks until read returns -1 at
     * end of stream. When the resolver returns no stream, nothing is written.
     */
    private fun contentUriToFile(contentUri: Uri, targetFile: File) {
        try {
            var input: InputStream? = contentResolver?.openInputStream(contentUri)
            if (input != null) {
                val output = FileOutputStream(targetFile)
                val buffer = ByteArray(1024)
                var read = input.read(buffer)
                while (read > 0) {
                    output.write(buffer, 0, read)
                    read = input.read(buffer)
                }
                output.close()
                input.close()
            }
        } catch (e: Exception) {
            // Any exception is printed and swallowed, and the caller still adds the target file to
            // its list.
            e.printStackTrace()
        }
    }

    /**
     * Handles the create call. onNext stores the new id, and onComplete either starts the
     * attachment upload or closes the screen.
     */
    private val createWorkOrderDisposable: DisposableObserver<WorkOrdersItem>
        get() {
            val obs = object : DisposableObserver<WorkOrdersItem>() {
                override fun onComplete() {
                    // Attachments are uploaded only for a new order with at least one photo; in
                    // that case the progress dialog stays up for the upload.
                    if (attachmentUris.isNotEmpty() && !reviewingWO) {
                        saveAttachments()
                    } else {
                        pDialog.dismissDialog()
                        closeOnSuccessfulCreation()
                    }
                }

                // The id must be stored before onComplete, because saveAttachments and the success
                // message both read it.
                override fun onNext(resp: WorkOrdersItem) {
                    workOrderId = resp.workOrderId
                }

                override fun onError(e: Throwable) {
                    ZYLog.log("Create work order Service Error")
                    pDialog.dismissDialog()

                    val error = appErrorConverter.convert(e)

                    // The text falls back from the generic message to the error description, then
                    // to the first validation error. For example, a response with two validation
                    // errors shows only the first error's text.
                    var errorMessage = getString(R.string.something_went_wrong)
                    if (error != null) {
                        errorMessage = error.description

                        val validationErrors = error.validation
                        if (validationErrors != null && validationErrors.isNotEmpty()) {
                            errorMessage = validationErrors[0].errorMessage
                        }
                    }

                    // The retry calls createOrUpdateWorkOrder again, which re-formats the schedule
                    // fields and resends the whole request.
                    showServiceErrorSnackbar(pay_and_submit_button, errorMessage, R.string.retry,
                        Handler.Callback {
                            createOrUpdateWorkOrder()
                            true
                        })
                }
            }
            compositeDisposable.add(obs)
            return obs
        }

    /**
     * Handles the update call, which never uploads attachments; onComplete closes the dialog and
     * the screen directly.
     */
    private val updateWorkOrderDisposable: DisposableObserver<WorkOrdersItem>
        get() {
            val obs = object : DisposableObserver<WorkOrdersItem>() {
                override fun onComplete() {
                    ZYLog.log("Update work order Service Success")
                    pDialog.dismissDialog()
                    closeOnSuccessfulCreation()
                }

                override fun onNext(resp: WorkOrdersItem) {
                    workOrderId = resp.workOrderId
                }

                // Builds the error text in the same order as the create observer: the generic
                // message, then the description, then the first validation error.
                override fun onError(e: Throwable) {
                    ZYLog.log("Update work order Service Error")
                    pDialog.dismissDialog()

                    val error = appErrorConverter.convert(e)

                    var errorMessage = getString(R.string.something_went_wrong)
                    if (error != null) {
                        errorMessage = error.description

                        val validationErrors = error.validation
                        if (validationErrors != null && validationErrors.isNotEmpty()) {
                            errorMessage = validationErrors[0].errorMessage
                        }
                    }

                    showServiceErrorSnackbar(pay_and_submit_button, errorMessage, R.string.retry,
                        Handler.Callback {
                            createOrUpdateWorkOrder()
                            true
                        })
                }
            }
            compositeDisposable.add(obs)
            return obs
        }

    /**
     * Shows the created or updated message with workOrderId. It leaves the screen only when the
     * snackbar is dismissed, so the user sees the message before the screen closes.
     */
    fun closeOnSuccessfulCreation() {
        var message = String.format(getString(R.string.created_wo_number), workOrderId.toString())
        if (reviewingWO) {
            message = String.format(getString(R.string.updated_wo_number), workOrderId.toString())
        }

        Snackbar.make(summary_text, message, Snackbar.LENGTH_SHORT).addCallback(object : Snackbar.Callback() {
            override fun onDismissed(
                snackbar: Snackbar,
                event: Int
            ) {
                // A quick request goes home; otherwise the caller receives RESULT_OK with no data.
                if (quickRequest) {
                    goHome()
                } else {
                    setResult(Activity.RESULT_OK, null)
                    finish()
                }
            }
        }).show()
    }

    /**
     * Rewrites the schedule fields in place into the store's time zone, then sends either an
     * update or a create request. The user-facing progress text depends on the path taken.
     */
    fun createOrUpdateWorkOrder() {
        // The zone ID comes from the "istore_timezone" preference. Java's TimeZone maps an ID it
        // does not recognise to GMT.
        val tz = TimeZone.getTimeZone(prefs.getString("istore_timezone", ""))
        // Seconds are fixed at 00 and Z writes a numeric offset, so 14:37 local time in a zone at
        // UTC-5 becomes "...T14:37:00-0500".
        val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:00Z", Locale.US)
        df.timeZone = tz

        val fromDateString = df.format(createWorkOrderDateFormatter.parse(createWorkOrderModel.scheduleFrom))
        val toDateString = df.format(createWorkOrderDateFormatter.parse(createWorkOrderModel.scheduleTo))

        // These overwrite the model's original strings, so both the update model and the create
        // request below carry the converted values.
        createWorkOrderModel.scheduleFrom = fromDateString
        createWorkOrderModel.scheduleTo = toDateString

        if (reviewingWO) {
            ZYLog.log("Update Work Order Service Called")
            pDialog.appear(getString(R.string.submitting_))

            // The update request copies the create model's fields field by field and adds
            // workOrderId, which came from the Intent.
            val updateWorkOrderModel = UpdateWorkOrderModel(
                workOrderId,
                createWorkOrderModel.title,
                createWorkOrderModel.description,
                createWorkOrderModel.storeNumber,
                createWorkOrderModel.satelliteNumber,
                createWorkOrderModel.storeEquipmentId,
                createWorkOrderModel.contactName,
                createWorkOrderModel.contactNumber,
                createWorkOrderModel.contactEmail,
                createWorkOrderModel.complaintTypeId,
                createWorkOrderModel.isUrgent,
                createWorkOrderModel.scheduleFrom,
                createWorkOrderModel.scheduleTo
            )

            viewModel.updateWorkOrder(updateWorkOrderModel)

        } else {
            ZYLog.log("Create Work Order Service Called")
            var pDialogMessage = getString(R.string.creating_)
            // Non-partner users whose orders need owner approval see the sending text instead of
            // the creating text.
            if (!UserUtils.isPartner(prefs) && ownerMustApprovePO) {
                pDialogMessage = getString(R.string.sending_)
            }
            pDialog.appear(pDialogMessage)

            viewModel.createWorkOrder(createWorkOrderModel)
        }

    }

    /**
     * Handles the attachment upload. onNext only closes the progress dialog, and onComplete shows
     * the success message and leaves the screen.
     */
    private val addAttachmentsDisposable: DisposableObserver<List<AddAttachmentsResponse>>
        get() {
            val obs = object : DisposableObserver<List<AddAttachmentsResponse>>() {
                override fun onComplete() {
                    ZYLog.log("Add Attachments Service Success")
                    closeOnSuccessfulCreation()
                }

                override fun onNext(resp: List<AddAttachmentsResponse>) {
                    pDialog.dismissDialog()
                }

                // The retry calls saveAttachments again, which copies the files afresh under new
                // time-stamped names before uploading.
                override fun onError(e: Throwable) {
                    ZYLog.log("Add Attachments Service Error")
                    pDialog.dismissDialog()
                    val errorMessage = appErrorConverter.getErrorMessageFromThrowable(e)
                    showServiceErrorSnackbar(pay_and_submit_button, errorMessage, R.string.retry,
                        Handler.Callback {
                            saveAttachments()
                            true
                        })
                }
            }
            compositeDisposable.add(obs)
            return obs
        }

    /**
     * ACTION_DIAL opens the dialer with the number filled in from the shown phone text; the user
     * still has to place the call.
     */
    fun onCallPermissionGranted() {
        val callIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + service_company_phone.text))
        startActivity(callIntent)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            9 -> {
                // The permission actually held decides, as an empty result means an interrupted
                // request; a denial shows the snackbar.
                if (PermissionUtils.isPermissionGranted(this, Manifest.permission.CALL_PHONE)) {
                    onCallPermissionGranted()
                } else {
                    PermissionUtils.showSnackBar(service_company_phone, getString(R.string.call_permission_denied), null, Snackbar.LENGTH_LONG,
                        object : SnackBarCallback {
                            override fun onSnackBarDismissed() {}

                            override fun onSnackBarOK() {}
                        })
                }
            }
        }
    }

    /**
     * The model and manufacturer ids fall back to -1, the satellite number to -1 and the serial
     * number to blank when missing. The view model's add-equipment stream delivers the result to
     * addStoreEquipmentObserver.
     */
    fun addEquipment() {
        pDialog.appear(getString(R.string.adding_))

        ZYLog.log("Add Store Equipment Service Called")
        viewModel.addStoreEquipment(true,
            equipDetails.equipmentModelId?: -1,
            equipDetails.manufacturerId?: -1,
            StoreListSingleton.getStoreNumber(prefs),
            StoreListSingleton.getSatelliteNumberInt()?: -1, equipDetails.serialNumber?: ""
        )
    }
}
