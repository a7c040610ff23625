/*
 * Shows one piece of equipment's details for the chosen store and runs the actions the user can
 * take on it: request service, retire, move to another store, and generate or remove its QR code.
 * onCreate reads the identifiers from the launching intent, gets the view model, subscribes to its
 * five publish streams, and only then requests the details. Each stream emits an Observable
 * request, which is run on a new thread and delivered on the main thread to a fresh
 * DisposableObserver held in compositeDisposable. populateEquipmentDetails renders a details
 * response and refreshes the state fields (qrExists, canRequestServicing, support contact, work
 * orders) that the menu and buttons read later. A successful retire or QR call reloads the
 * details, while a successful move ends the activity with RESULT_OK.
 */
package com.bridabex.goservice.ui.equipmentDetails

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.bridabex.goservice.BaseActivity
import com.bridabex.goservice.R
import com.bridabex.goservice.ViewModelFactory
import com.bridabex.goservice.data.model.DeleteQrModel
import com.bridabex.goservice.data.model.EquipDetailsData
import com.bridabex.goservice.data.model.GenerateQrModel
import com.bridabex.goservice.data.model.MoveEquipmentModel
import com.bridabex.goservice.data.model.RetireEquipmentModel
import com.bridabex.goservice.data.model.SearchableListObjectModel
import com.bridabex.goservice.data.response.EquipmentDetailsResponse
import com.bridabex.goservice.data.response.SuccessResponse
import com.bridabex.goservice.data.response.WorkOrdersItem
import com.bridabex.goservice.ui.createWorkOrder.CreateWorkOrderActivity
import com.bridabex.goservice.ui.customerSupport.CustomerSupportActivity
import com.bridabex.goservice.ui.equipmentHistory.EquipmentHistoryActivity
import com.bridabex.goservice.ui.manualsAndVideos.ManualsVideosActivity
import com.bridabex.goservice.ui.pdfViewer.PdfViewerActivity
import com.bridabex.goservice.ui.uiComponents.EquipmentDetailsWoRow
import com.bridabex.goservice.ui.uiComponents.SearchableListDialog
import com.bridabex.goservice.utils.CREATE_WORK_ORDER
import com.bridabex.goservice.utils.DateHelper
import com.bridabex.goservice.utils.MOVE_EQUIPMENT_ACTION
import com.bridabex.goservice.utils.QR_CODE_ACTION
import com.bridabex.goservice.utils.REQUEST_SERVICE_ACTION
import com.bridabex.goservice.utils.RETIRE_EQUIPMENT_ACTION
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.UserUtils
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.appear
import com.bridabex.goservice.utils.dismissDialog
import com.bridabex.goservice.utils.fromHtml
import com.bridabex.goservice.utils.getErrorMessageFromThrowable
import com.bridabex.goservice.utils.getFacilityType
import com.bridabex.goservice.utils.getFacilityTypePlural
import com.bridabex.goservice.utils.loadUri
import com.bridabex.goservice.utils.loadUriToCircular
import com.bridabex.goservice.utils.shortDateFormatter
import com.bridabex.goservice.utils.showAlertMessage
import com.bridabex.goservice.utils.showMessageWithCancel
import com.bridabex.goservice.utils.showZyToast
import com.bridabex.goservice.utils.permissions.PermissionUtils
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_equipment_details.*
import kotlinx.android.synthetic.main.qr_image_layout.view.*
import kotlinx.android.synthetic.main.toolbar_custom_with_menu.*
import java.util.concurrent.TimeUnit

/**
 * Every Rx subscription made here, including each per-request observer, is added to
 * compositeDisposable, so clearing that container ends all of them together.
 */
class EquipmentDetailsActivity : BaseActivity() {

    private lateinit var viewModel: EquipmentDetailsViewModel
    /**
     * Work orders from the latest response that had any. The Open tab filters this list on
     * leftFilter == 1, and the All tab shows it whole with its size in the label.
     */
    private var assignedWorkOrders: List<WorkOrdersItem>? = null

    /**
     * Stays false unless the launching intent carries the "open_create_wo" extra.
     */
    internal var openCreateWo = false
    /**
     * Latest details response. Because it is lateinit, the More menu actions, the history button
     * and the Create WO launch must not run before it has been assigned, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var equipDetails: EquipmentDetailsResponse
    /**
     * Identifiers passed in by the caller. getEquipmentDetails needs its storeNumber,
     * satelliteNumber and storeEquipmentId all to be present.
     */
    private lateinit var equipDetailsData: EquipDetailsData
    /**
     * Stays -1 until a response carries a non-null equipmentModelId, so opening manuals before the
     * first load sends -1 to ManualsVideosActivity.
     */
    private var equipmentModelId = -1

    /**
     * These flags mirror the latest response and are reassigned near the end of
     * populateEquipmentDetails.
     */
    private var isCritical = false
    private var isExpired = false
    private var isRetired = false
    /**
     * Decides whether proceedRequestServicing opens Create WO or explains why it cannot.
     */
    private var canRequestServicing = false
    private var isServiceProviderHidden = false

    /**
     * Picks the QR entry label in the More sheet: Remove when true, Generate when false. It is
     * recomputed from the blankness of qrCodePath on every populate.
     */
    internal var qrExists = false

    //Support Data
    private var supportName: String? = null
    /**
     * These stay null until details load, then are forwarded unchanged as extras to
     * CustomerSupportActivity.
     */
    private var supportNumber: String? = null
    private var supportEmail: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setChildActivity(this)
        setContentView(R.layout.activity_equipment_details, true, true, R.layout.toolbar_custom_with_menu, false)
        setHomeButtonEnabled()

        // The view model calls below depend on this parcel. Without it, getEquipmentDetails has no
        // identifiers to send.
        equipDetailsData = intent.getParcelableExtra("equip_details_data")
        // The default is kept unless the extra is explicitly present.
        if(intent != null && intent.hasExtra("open_create_wo")){
            openCreateWo = intent.getBooleanExtra("open_create_wo", false)
        }

        val factory = ViewModelFactory(this.application)
        // ViewModelProvider returns the same view model instance for this activity across
        // configuration changes, so any in-flight request state survives a rotation.
        viewModel = ViewModelProvider(this, factory).get(EquipmentDetailsViewModel::class.java)

        // Uppercased store key, or an empty title when no store is chosen.
        val storeName = StoreListSingleton.getChosenStoreSingleton()?.storeKey?.toUpperCase() ?: ""
        toolbar_title.text = storeName

        // throttleFirst accepts one click and then drops further clicks for
        // SHORT_THROTTLE_DURATION ms, so a double tap triggers goHome once.
        compositeDisposable.add(
            RxView.clicks(toolbar_image)
                .map(VoidToUnit)
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {
                    goHome()
                })
        compositeDisposable.add(
            RxView.clicks(toolbar_title)
                .map(VoidToUnit)
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {
                    goHome()
                })

        // The publish streams are subscribed before the first fetch so that the request emitted by
        // getEquipmentDetails has a subscriber to run it.
        setupObserver()
        setupSwipeRefresh()

        getEquipmentDetails()

        //Listeners
        compositeDisposable.add(
            RxView.clicks(equipment_history_button)
                .map(VoidToUnit)
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {
                    // Sends both the incoming identifiers and the loaded response. Extra keys are
                    // matched by exact string on the receiving side, so they must stay spelled as
                    // written.
                    ZYLog.logSelection(equipment_history_button.title)
                    val intent = Intent(activity, EquipmentHistoryActivity::class.java)
                    intent.putExtra("equip_details_data", equipDetailsData)
                    intent.putExtra("equip_details_reponse", equipDetails)
                    startActivity(intent)
                })
        compositeDisposable.add(
            RxView.clicks(manuals_videos_button)
                .map(VoidToUnit)
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {
                    ZYLog.logSelection(manuals_videos_button.title)
                    val intent = Intent(activity, ManualsVideosActivity::class.java)
                    // The equipment model id travels under the "work_order_object" key.
                    intent.putExtra("work_order_object", equipmentModelId)
                    startActivity(intent)
                })
        compositeDisposable.add(
            RxView.clicks(customer_support_button)
                .map(VoidToUnit)
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {
                    ZYLog.logSelection(customer_support_button.title)
                    val intent = Intent(activity, CustomerSupportActivity::class.java)
                    intent.putExtra("support_name", supportName)
                    intent.putExtra("support_number", supportNumber)
                    intent.putExtra("support_email", supportEmail)
                    startActivity(intent)
                })

        // Switching between the Open and All tabs re-renders the rows from assignedWorkOrders
        // without a network call.
        work_orders_segment.setOnCheckedChangeListener(createRadioGroupListener())
    }


    private fun setupSwipeRefresh() {
        // The swipe spinner is cleared at once. Progress is shown through loadingWrapper, which
        // getEquipmentDetails switches on.
        swipeLayout.setOnRefreshListener {
            swipeLayout.isRefreshing = false
            getEquipmentDetails()
        }
    }


    //Toolbar Menu
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.request_servicing_menu, menu)
        return true
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The tap is consumed (true) even while loading, when no sheet is shown.
            R.id.action_more -> {
                ZYLog.logButtonClick("More")
                if (!loadingWrapper.isLoading) {
                    // Entry order is fixed. For a partner user in a store that can retire, with
                    // unretired equipment and an existing QR, the sheet reads: request service,
                    // retire, move, remove QR.
                    val actionsList: MutableList<BottomSheetAction> = ArrayList()

                    // The ids tell EquipmentDetailsActionCallback which action was chosen.
                    actionsList.add(BottomSheetAction(getString(R.string.request_service), REQUEST_SERVICE_ACTION))

                    //add retire equip button (only when the store allows retiring and equip isn't retired yet)
                    if (StoreListSingleton.getChosenStoreSingleton()?.canRetire == true) {
                        // Retired equipment never gets the retire entry, even in stores that allow
                        // retiring.
                        if(!equipDetails.isRetired) {
                            actionsList.add(BottomSheetAction(getString(R.string.retire_equipment), RETIRE_EQUIPMENT_ACTION))
                        }
                    }

                    // The move entry is offered only to partner users.
                    if (UserUtils.isPartner(prefs)) {
                        actionsList.add(BottomSheetAction(getString(R.string.move_equipment), MOVE_EQUIPMENT_ACTION))
                    }

                    //add QR codes button
                    val text = if (qrExists) getString(R.string.remove_qr_code) else getString(R.string.generate_qr_code)
                    actionsList.add(BottomSheetAction(text, QR_CODE_ACTION))

                    // The callback receives this activity and dispatches the chosen action id to
                    // the internal methods below.
                    val bottomModalSheet = ActionBottomSheet.newInstance(EquipmentDetailsActionCallback(this), actionsList)
                    bottomModalSheet.show(supportFragmentManager, bottomModalSheet.tag)
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    /**
     * Stores are sorted with StoreNumberComparator, and the currently chosen store is filtered out
     * by store number.
     */
    internal fun showStoreListMoveEquip() {
        //create and show dialog
        val storesList = StoreListSingleton.getStoreListSingleton()
            //exclude the current store
            .asSequence()
            .sortedWith(StoreNumberComparator())
            .filter {
                // Comparison is by store number against the stored current one. Null entries pass
                // this filter and are dropped later when the adapter list is built.
                it?.storeNumber != StoreListSingleton.getStoreNumber(prefs)
            }
            .toMutableList()

        // With no other store to move to, a toast naming the plural facility type is shown instead
        // of the dialog.
        if (storesList.isEmpty()) {
            showZyToast(
                layoutInflater,
                service_company_phone.context,
                String.format(getString(R.string.no_other_stores_found), getFacilityTypePlural(prefs))
            )
        } else {
            //convert for adapter
            val list = ArrayList<SearchableListObjectModel>()
            for (store in storesList) {
                // Null stores are skipped, so they never appear as choices.
                if (store != null) {
                    // The id comes from storeId and the label is the facility type, a space and
                    // the store number. For example, a facility type of "Store" and number 12 give
                    // "Store 12".
                    list.add(
                        SearchableListObjectModel(
                            store.storeId,
                            getFacilityType(prefs) + " " + store.storeNumber
                        )
                    )
                }
            }
            // The callback gets the same sorted, filtered list so it can map the picked entry back
            // to a store.
            val searchableListDialog = SearchableListDialog(
                activity,
                list,
                StoreListDialogCallback(this, storesList
                )
            )
            // The text watcher is reinstated before the dialog is shown, so typing filters the
            // list.
            if (!searchableListDialog.isShowing) {
                searchableListDialog.reinstateTextWatcher()
                searchableListDialog.show()
            }
        }
    }

    /**
     * The arguments are the target store number and satellite. The source values come from
     * StoreListSingleton and prefs.
     */
    internal fun moveEquipment(toStoreNumber: String, toSatelliteNumber: Int) {
        // Without a storeEquipmentId nothing happens: no progress dialog and no request.
        equipDetails.storeEquipmentId?.let { id ->
            ZYLog.log("Move Equipment Service Called")
            appear(pDialog, getString(R.string.updating_))
            // The id is sent both as the path argument and inside the body. Satellites are ordered
            // from-then-to, and store numbers from-then-to.
            viewModel.moveEquipment(
                id,
                MoveEquipmentModel(
                    id,
                    StoreListSingleton.getSatelliteNumberInt(),
                    toSatelliteNumber,
                    StoreListSingleton.getStoreNumber(prefs),
                    toStoreNumber
                )
            )
        }
    }

    internal fun retireEquipment() {
        // Silently does nothing when the equipment has no storeEquipmentId.
        equipDetails.storeEquipmentId?.let { id ->
            ZYLog.log("Retire Equipment Service Called")
            appear(pDialog, getString(R.string.updating_))
            // The body carries the id and an empty string as its second field.
            viewModel.retireEquipment(
                id, RetireEquipmentModel(id, "")
            )
        }
    }


    /**
     * The QR request is built from the loaded details plus the chosen store's uppercased key and
     * satellite number. The satellite is null when no store is chosen.
     */
    internal fun generateQrCode() {
        ZYLog.log("Generate QR Service Called")
        appear(pDialog, getString(R.string.generating_))
        val serialNumber = equipDetails.serialNumber
        val modelName = equipDetails.equipmentModelName
        val modelDetail = equipDetails.manufacturerName
        val storeName = StoreListSingleton.getChosenStoreSingleton()?.storeKey?.toUpperCase() ?: ""
        val satelliteNumber = StoreListSingleton.getChosenStoreSingleton()?.satelliteNumber
        viewModel.generateQr(GenerateQrModel(serialNumber, modelName, modelDetail, storeName, satelliteNumber))
    }

    /**
     * Asks for confirmation with yes/no labels. The trailing block holds the delete request handed
     * to that dialog.
     */
    internal fun removeQrCode(){
        showMessageWithCancel(
            alertDialog,
            getString(R.string.delete_qr_code),
            getString(R.string.qr_code_message),
            getString(R.string.yes),
            getString(R.string.no)
        ) {
            ZYLog.log("Delete QR Service Called")
            appear(pDialog, getString(R.string.removing_))

            // Sends both the image path and the PDF path of the current QR with the same equipment
            // and store identity used for generation.
            viewModel.deleteQr(
                DeleteQrModel(
                    equipDetails.qrCodePath,
                    equipDetails.qrCodePDFPath,
                    equipDetails.serialNumber,
                    equipDetails.equipmentModelName,
                    equipDetails.manufacturerName,
                    StoreListSingleton.getChosenStoreSingleton()?.storeKey?.toUpperCase() ?: "",
                    StoreListSingleton.getChosenStoreSingleton()?.satelliteNumber
                )
            )
        }
    }

    /**
     * Entry point for the request-service action.
     */
    internal fun proceedRequestServicing() {
        if (canRequestServicing) {
            startCreateWorkOrder()
        } else {
            // When no reason is given, the tap shows nothing.
            equipDetails.cannotRequestServiceReason?.let { reason ->
                val cannotRequestText =
                    fromHtml(reason.replace("\\n", "<br/>")).toString()
                showAlertMessage(
                    alertDialog,
                    cannotRequestText,
                    getString(R.string.cannot_request_servicing),
                    getString(R.string.ok)
                )
            }
        }
    }

    //****************************** Create WO *************************************
    private fun startCreateWorkOrder() {
        // The loaded response is passed under "equip_details_data", the same key that carries an
        // EquipDetailsData into this activity.
        val intent = Intent(activity, CreateWorkOrderActivity::class.java)
        intent.putExtra("equip_details_data", equipDetails)
        // Computed from the response and prefs before launch.
        intent.putExtra("owner_must_approve_po", equipDetails.ownerMustApprovePo(prefs))
        // CREATE_WORK_ORDER is matched in onActivityResult, which reloads details on RESULT_OK.
        startActivityForResult(intent, CREATE_WORK_ORDER)
    }

    /**
     * Service call for Equipment Details
     */
    internal fun getEquipmentDetails() {
        // Any missing identifier makes this return without showing loading or calling the service,
        // so refreshes do nothing for incomplete input.
        if (equipDetailsData.storeNumber.isNullOrBlank()
            || equipDetailsData.satelliteNumber == null
            || equipDetailsData.storeEquipmentId == null
        ) {
            return
        }
        loadingWrapper.loadingView.setLoading(true)
        // The non-null assertions rely on the check above having passed.
        viewModel.getEquipmentDetails(
            equipDetailsData.storeNumber!!,
            equipDetailsData.satelliteNumber!!,
            equipDetailsData.storeEquipmentId!!
        )
    }


    private fun createRadioGroupListener(): RadioGroup.OnCheckedChangeListener {
        // Only the two known button ids render rows. Any other checked id just logs.
        return RadioGroup.OnCheckedChangeListener { group, checkedId ->
            ZYLog.logButtonClick(findViewById<RadioButton>(checkedId).text.toString() + " Radio ")
            when (checkedId) {
                R.id.open_work_orders_button -> {
                    setWorkOrders(
                        workOrdersList = getOpenWorkOrders(),
                        noWorkOrdersAvailableText = getString(R.string.no_open_work_orders_available)
                    )
                }
                R.id.all_work_orders_button -> {
                    setWorkOrders(
                        workOrdersList = assignedWorkOrders,
                        noWorkOrdersAvailableText = getString(R.string.no_work_orders_available)
                    )
                }
            }
        }
    }

    private fun getTotalWorkOrders(): Int {
        // 0 when no work orders were stored.
        return assignedWorkOrders?.size ?: 0
    }

    private fun getOpenWorkOrders(): List<WorkOrdersItem>? {
        // leftFilter == 1 marks an open order. With orders whose leftFilter is 1, 0 and 1, Open
        // shows two rows while All shows three.
        return assignedWorkOrders?.filter { it.leftFilter == 1 }
    }

    private fun setWorkOrders(workOrdersList: List<WorkOrdersItem>?, noWorkOrdersAvailableText: String) {
        // The container is emptied first, so re-selecting a tab or reloading never duplicates
        // rows.
        open_work_orders_container.removeAllViews()
        if (!workOrdersList.isNullOrEmpty()) {
            var isFirstRow = true
            // Only the first row is built with isFirstRow = true.
            workOrdersList.forEach { workOrder ->
                val row = EquipmentDetailsWoRow(this, null, 0, workOrder, isFirstRow)
                open_work_orders_container.addView(row)
                if (isFirstRow) {
                    isFirstRow = false
                }
            }
            // A null list and an empty list both fall to the else branch and show the supplied
            // message.
            work_orders_available_text.visibility = View.GONE
        } else {
            //if there aren't work orders show message
            work_orders_available_text.visibility = View.VISIBLE
            work_orders_available_text.text = noWorkOrdersAvailableText
        }
    }


    private fun setupObserver() {
        compositeDisposable.add(
            viewModel.publishEquipmentDetails.subscribe { request ->
                request.subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(getEquipmentDetailsObserver())
            })

        compositeDisposable.add(
            viewModel.publishRetireEquipment.subscribe { request ->
                request.subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(getRetireEquipmentObserver())
            })

        compositeDisposable.add(
            viewModel.publishMoveEquipment.subscribe { request ->
                request.subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(getMoveEquipmentObserver())
            })

        compositeDisposable.add(
            viewModel.publishGenerateQR.subscribe { request ->
                request.subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(getGenerateQrObserver())
            })

        compositeDisposable.add(
            viewModel.publishDeleteQR.subscribe { request ->
                request.subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(getDeleteQrObserver())
            })
    }

    /**
     * After a successful move the equipment no longer belongs to this store, so the activity
     * closes instead of reloading.
     */
    private fun getMoveEquipmentObserver(): DisposableObserver<SuccessResponse> {
        val observer: DisposableObserver<SuccessResponse> = object : DisposableObserver<SuccessResponse>() {
            override fun onComplete() {
                ZYLog.log("Move Equipment Service Success")
                setResult(Activity.RESULT_OK)
                // Finishing on completion, not in onNext, means the caller sees RESULT_OK only
                // after the stream ends without error.
                finish()
            }

            override fun onNext(resp: SuccessResponse) {
                // onNext only closes the progress dialog. The result and finish happen in
                // onComplete.
                dismissDialog(pDialog)
            }

            override fun onError(e: Throwable) {
                ZYLog.log("Move Equipment Service Error")
                // On failure the activity stays open and the parsed error is shown in a short
                // snackbar anchored to the manuals button.
                dismissDialog(pDialog)
                val errorText = getErrorMessageFromThrowable(appErrorConverter, e)
                showServiceErrorSnackbar(manuals_videos_button, errorText, Snackbar.LENGTH_SHORT, null)
            }
        }
        compositeDisposable.add(observer)
        return observer
    }

    private fun getRetireEquipmentObserver(): DisposableObserver<SuccessResponse> {
        val observer: DisposableObserver<SuccessResponse> = object : DisposableObserver<SuccessResponse>() {
            override fun onComplete() {
                ZYLog.log("Retire Equipment Service Success")
            }

            override fun onNext(resp: SuccessResponse) {
                // The result carries the retired equipment's storeEquipmentId so the caller can
                // identify it. The screen then reloads to show the retired state.
                val i = Intent()
                i.putExtra("equipment_store_id", equipDetails.storeEquipmentId)
                setResult(Activity.RESULT_OK, i)
                // Reloading recomputes the retired watermark, border colour and menu entries from
                // the server state.
                getEquipmentDetails()
                dismissDialog(pDialog)
            }

            override fun onError(e: Throwable) {
                ZYLog.log("Retire Equipment Service Error")
                dismissDialog(pDialog)
                val errorText = getErrorMessageFromThrowable(appErrorConverter, e)
                showServiceErrorSnackbar(manuals_videos_button, errorText, Snackbar.LENGTH_SHORT, null)
            }
        }
        compositeDisposable.add(observer)
        return observer
    }

    private fun getEquipmentDetailsObserver(): DisposableObserver<EquipmentDetailsResponse> {
        // The observer is given this activity so it can call back into its internal members such
        // as populateEquipmentDetails.
        val d: DisposableObserver<EquipmentDetailsResponse> = EquipmentDetailsObserver(this)
        compositeDisposable.add(d)
        return d
    }

    private fun getGenerateQrObserver(): DisposableObserver<SuccessResponse> {
        val observer: DisposableObserver<SuccessResponse> = object : DisposableObserver<SuccessResponse>() {
            override fun onComplete() {
                ZYLog.log("Generate QR Service Success")
            }

            override fun onNext(resp: SuccessResponse) {
                //if response is success we should call get equipment details again
                getEquipmentDetails()
                dismissDialog(pDialog)
            }

            override fun onError(e: Throwable) {
                ZYLog.log("Generate QR Service Error")
                dismissDialog(pDialog)
                val errorText = getErrorMessageFromThrowable(appErrorConverter, e)
                showServiceErrorSnackbar(manuals_videos_button, errorText, Snackbar.LENGTH_SHORT, null)
            }
        }
        compositeDisposable.add(observer)
        return observer
    }

    private fun getDeleteQrObserver(): DisposableObserver<SuccessResponse> {
        val observer: DisposableObserver<SuccessResponse> = object : DisposableObserver<SuccessResponse>() {
            override fun onComplete() {
                ZYLog.log("Delete QR Service Success")
            }

            override fun onNext(resp: SuccessResponse) {
                //if response is success we should call get equipment details again
                getEquipmentDetails()
                dismissDialog(pDialog)
            }

            override fun onError(e: Throwable) {
                ZYLog.log("Delete QR Service Error")
                dismissDialog(pDialog)
                val errorText = getErrorMessageFromThrowable(appErrorConverter, e)
                showServiceErrorSnackbar(manuals_videos_button, errorText, Snackbar.LENGTH_SHORT, null)
            }
        }
        compositeDisposable.add(observer)
        return observer
    }


    internal fun populateEquipmentDetails(resp: EquipmentDetailsResponse) {
        // A null model id leaves the previous value, or -1, in place.
        resp.equipmentModelId?.let { equipmentId -> equipmentModelId = equipmentId }

        //populate views with data
        equip_name_text.text = resp.manufacturerName + " " + resp.equipmentModelName
        equip_type_text.text = resp.equipmentTypeName
        // Prefixes the raw serial number. A null serial prints as "SN #null" through string
        // concatenation.
        serial_number_text.text = "SN #" + resp.serialNumber

        val description = resp.equipmentModelDescription
        // The description view is collapsed (GONE) when the text is null or empty.
        if (!description.isNullOrEmpty()) {
            equip_description_text.text = resp.equipmentModelDescription
            equip_description_text.visibility = View.VISIBLE
        } else {
            equip_description_text.visibility = View.GONE
        }

        //Additional UI Logic//
        //**Equipment Image && Color && Image Footer Text**//
        loadUriToCircular(
            this,
            resp.equipmentModelPath,
            equip_image_view,
            true
        )
        equip_image_view.visibility = View.VISIBLE

        val borderColor: Int
        var footerImage = ""
        var equipIconMsg = ""
        var equipIconMsgTitle = ""

        // Branches are checked in order: retired, then expired, then 1 to 30 days left, then
        // everything else. For example, remainingExpiryDays 30 gives orange, 31 gives green, and 0
        // without the expired flag falls to green.
        when {
            resp.isRetired -> {
                borderColor = R.color.grey
                equipment_warranty_status_image.setImageResource(R.drawable.ic_equipment_retired)
                footerImage = getString(R.string.retired_equipment)
                equipIconMsgTitle = getString(R.string.equipment_status)
            }
            resp.warrantyExpired -> {
                borderColor = R.color.app_red
                equipment_warranty_status_image.setImageResource(R.drawable.ic_equipment_expired)
                footerImage = getString(R.string.expired_warranty)
                equipIconMsgTitle = getString(R.string.warranty_status)
            }
            resp.remainingExpiryDays in 1..30 -> {
                borderColor = R.color.app_orange
                equipment_warranty_status_image.setImageResource(R.drawable.ic_equipment_warning)
                footerImage = getString(R.string.expiring_soon_warranty)
                equipIconMsgTitle = getString(R.string.warranty_status)
            }
            else -> {
                borderColor = R.color.app_green
                equipment_warranty_status_image.setImageResource(R.drawable.ic_equipment_valid)
                footerImage = getString(R.string.valid_warranty)
                equipIconMsgTitle = getString(R.string.warranty_status)
            }
        }
        equip_image_view.setBorderColor(ContextCompat.getColor(this, borderColor))
        // The status icon's dialog repeats the footer text, with a title of either equipment
        // status or warranty status.
        equipIconMsg = footerImage

        // Set on every populate, which replaces the previous listener, so the dialog always
        // reflects the latest response.
        equipment_warranty_status_image.setOnClickListener {
            ZYLog.logSelection("Equipment Warranty Status Icon")
            showAlertMessage(alertDialog, equipIconMsg, equipIconMsgTitle, getString(R.string.ok))
        }

        //**Work Orders section**//
        if (resp.canRequestService || resp.isRetired || resp.warrantyExpired) {
            work_orders_section_container.visibility = View.VISIBLE
            // With no orders the tab selector is hidden and only the "no work orders" text is
            // shown.
            if (resp.assignedWorkOrders.isNullOrEmpty()) {
                work_orders_segment.visibility = View.GONE
                work_orders_available_text.visibility = View.VISIBLE
                work_orders_available_text.text = getString(R.string.no_work_orders_available)

            } else {
                assignedWorkOrders = resp.assignedWorkOrders
                work_orders_segment.visibility = View.VISIBLE
                // The All tab label includes the total count through the all_ format string.
                all_work_orders_button.text = String.format(getString(R.string.all_), getTotalWorkOrders())

                //Based on current selection set the correct work orders
                when (work_orders_segment.checkedRadioButtonId) {
                    R.id.all_work_orders_button -> {
                        setWorkOrders(
                            workOrdersList = assignedWorkOrders,
                            noWorkOrdersAvailableText = getString(R.string.no_work_orders_available)
                        )
                    }
                    else -> {
                        setWorkOrders(
                            workOrdersList = getOpenWorkOrders(),
                            noWorkOrdersAvailableText = getString(R.string.no_open_work_orders_available)
                        )
                    }
                }
            }
        } else {
            work_orders_section_container.visibility = View.GONE
            work_orders_available_text.visibility = View.GONE
        }

        //**Warranty Dates Section**//
        if (!resp.warrantyActiveDate.isNullOrBlank() && !resp.warrantyExpirationDate.isNullOrBlank()) {
            if (!resp.warrantyActiveDate.isNullOrBlank()) {
                // Dates arrive as ISO 8601 strings and are shown in shortDateFormatter's format.
                from_warranty_date.text =
                    shortDateFormatter.format(DateHelper.dateFromISO8601String(resp.warrantyActiveDate))
            }
            if (!resp.warrantyExpirationDate.isNullOrBlank()) {
                to_warranty_date.text =
                    shortDateFormatter.format(DateHelper.dateFromISO8601String(resp.warrantyExpirationDate))
            }
        } else {
            from_to_expiration_date_container.visibility = View.GONE
            warranty_info_container.visibility = View.GONE
            no_warranty_container.visibility = View.VISIBLE
        }

        // An expired warranty always shows 0 remaining days, whatever remainingExpiryDays holds.
        if (resp.warrantyExpired) {
            warranty_status.text = getString(R.string.expired)
            warranty_status.setTextColor(
                AppCompatResources.getColorStateList(
                    this,
                    R.color.app_red
                )
            )
            warranty_status.setCompoundDrawablesWithIntrinsicBounds(
                ContextCompat.getDrawable(this, R.drawable.ic_equipment_expired),
                null,
                null,
                null
            )
            warranty_remaining_days.text = 0.toString()
        } else {
            warranty_status.text = getString(R.string.valid)
            // Uses the same 1 to 30 window as the border colour, so the text colour and the image
            // border agree.
            if (resp.remainingExpiryDays in 1..30) {
                warranty_status.setTextColor(
                    AppCompatResources.getColorStateList(
                        this,
                        R.color.app_orange
                    )
                )
                warranty_status.setCompoundDrawablesWithIntrinsicBounds(
                    ContextCompat.getDrawable(this, R.drawable.ic_equipment_warning),
                    null,
                    null,
                    null
                )
            } else {
                warranty_status.setTextColor(
                    AppCompatResources.getColorStateList(
                        this,
                        R.color.app_green
                    )
                )
                warranty_status.setCompoundDrawablesWithIntrinsicBounds(
                    ContextCompat.getDrawable(this, R.drawable.ic_equipment_valid),
                    null,
                    null,
                    null
                )
            }
            // Shows the server's count as is when the warranty is not expired.
            warranty_remaining_days.text = resp.remainingExpiryDays.toString()
        }

        //**Retired watermark image**//
        if (resp.isRetired) {
            // The watermark is only made visible here. It has no hiding branch.
            retired_watermark.visibility = View.VISIBLE
        }

        //**Service Provider Section**//
        service_company_name.text = resp.serviceProviderName
        service_company_phone.text = resp.serviceProviderPhone
        // Street, city and state fill the address format. A missing street is replaced by a line
        // break, and a missing city or state by empty text.
        service_company_address.text = String.format(getString(R.string.service_provider_address),
                equipDetails.serviceProviderStreet ?: "\n",
                equipDetails.serviceProviderCity ?: "",
                equipDetails.serviceProviderState ?: ""
            )

        // A phone tap goes through CallPermissionConsumer, which receives this activity. A grant
        // leads to onCallPermissionGranted, directly or through onRequestPermissionsResult.
        compositeDisposable.add(RxView.clicks(service_company_phone).map(VoidToUnit).throttleFirst(
            1000L, TimeUnit.MILLISECONDS).subscribe(
            CallPermissionConsumer(this@EquipmentDetailsActivity)
        ))

        service_company_email.text = resp.serviceProviderEmail
        compositeDisposable.add(RxView.clicks(service_company_email).map(VoidToUnit).throttleFirst(
            1000L, TimeUnit.MILLISECONDS).subscribe {
            ZYLog.logSelection("Service Company Label")
            // ACTION_SEND_MULTIPLE with text/plain and the provider address in EXTRA_EMAIL opens a
            // chooser of sending apps with the recipient filled in.
            val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(resp.serviceProviderEmail))
            startActivity(intent)
        })

        // The placeholder drawable is used when the logo path is missing or fails to load.
        loadUri(
            this,
            resp.serviceProviderLogoPath,
            service_company_logo,
            true,
            R.drawable.ic_serviceproviderplaceholder
        )


        //set activity parameters
        isCritical = resp.isCritical
        isRetired = resp.isRetired
        isExpired = resp.warrantyExpired
        canRequestServicing = resp.canRequestService
        // Provider contact details are shown only when service can be requested.
        if(resp.canRequestService) service_company_container.visibility = View.VISIBLE
        else service_company_container.visibility = View.GONE

        //set support data
        supportName = resp.supportName
        supportNumber = resp.supportPhone
        supportEmail = resp.supportEmail

        //set qr image
        val qrPath = resp.qrCodePath
        // A blank path hides the QR area with INVISIBLE, which keeps its layout space, and makes
        // the menu offer Generate.
        if (qrPath.isNullOrBlank()) {
            qrExists = false
            qr_image_container.visibility = View.INVISIBLE
        } else {
            //populate qr code image
            qrExists = true
            // Old QR views are removed before a new one is added, so each reload shows exactly one
            // image.
            qr_image_container.removeAllViews()
            qr_image_container.visibility = View.VISIBLE
            val qrView = layoutInflater.inflate(R.layout.qr_image_layout, null)
            // Loads the QR image with a not-found placeholder.
            loadUri(activity, resp.qrCodePath, qrView.image_view, true,  R.drawable.ic_image_not_found_placeholder)
            qrView.image_view.setOnClickListener {
                ZYLog.logSelection("QR Image")
                // Tapping the QR opens its PDF, titled with the type and manufacturer, with QR
                // mode and sharing switched on.
                val intent = Intent(activity, PdfViewerActivity::class.java)
                intent.putExtra("pdf_link", equipDetails.qrCodePDFPath)
                intent.putExtra("pdf_name", equipDetails.equipmentTypeName + " " + equipDetails.manufacturerName)
                intent.putExtra("is_qr", true)
                intent.putExtra("share_enabled", true)
                ContextCompat.startActivity(activity, intent, null)
            }
            qr_image_container.addView(qrView)
        }
    }

    //call permission result
    internal fun onCallPermissionGranted() {
        // ACTION_DIAL opens the dialer with the displayed provider number filled in. The user
        // still has to place the call.
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + service_company_phone.text)))
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only results for REQUEST_CALL_PHONE are handled here.
        if (requestCode != PermissionUtils.REQUEST_CALL_PHONE) {
            return
        }

        // An empty grantResults, which happens when the request is interrupted, is ignored.
        // Otherwise the current permission state is checked directly rather than read from the
        // array.
        if (grantResults.isNotEmpty()) {
            if (PermissionUtils.isPermissionGranted(this, Manifest.permission.CALL_PHONE)) {
                onCallPermissionGranted()
            } else {
                // On denial a long snackbar on the phone field explains why, and
                // EquipmentDetailsSnackBarCallback handles its events.
                PermissionUtils.showSnackBar(
                    service_company_phone,
                    getString(R.string.call_permission_denied),
                    null,
                    Snackbar.LENGTH_LONG,
                    EquipmentDetailsSnackBarCallback()
                )
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Only a successful return from Create WO triggers a reload, so the new order shows up
            // in the work orders list. Cancelled or unknown results are ignored.
            CREATE_WORK_ORDER -> if (resultCode == Activity.RESULT_OK) {
                //refresh equipment details on return
                getEquipmentDetails()
            }
        }
    }
}
