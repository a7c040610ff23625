package com.bridabex.goservice.ui.workOrderDetails

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import com.jakewharton.rxbinding2.view.clicks
import com.bridabex.goservice.BaseActivity
import com.bridabex.goservice.R
import com.bridabex.goservice.ViewModelFactory
import com.bridabex.goservice.data.enums.WorkOrderType
import com.bridabex.goservice.data.model.CancelWorkOrderModel
import com.bridabex.goservice.data.response.WorkOrdersItem
import com.bridabex.goservice.ui.createWorkOrder.CancelDialogClickListener
import com.bridabex.goservice.ui.createWorkOrder.CreateWorkOrderActivity
import com.bridabex.goservice.ui.notesAndPictures.MessagesAndFilesActivity
import com.bridabex.goservice.ui.problemDetails.ProblemDetailsActivity
import com.bridabex.goservice.ui.relatedEquipment.RelatedEquipmentActivity
import com.bridabex.goservice.ui.serviceCompany.ServiceCompanyActivity
import com.bridabex.goservice.ui.uiComponents.LoggedButton
import com.bridabex.goservice.ui.uiComponents.MainTitle
import com.bridabex.goservice.ui.uiComponents.WoDetailsButton
import com.bridabex.goservice.ui.uiComponents.WoSummaryHeader
import com.bridabex.goservice.ui.workLog.WorkLogActivity
import com.bridabex.goservice.ui.workOrderActions.AddActionActivity
import com.bridabex.goservice.ui.workOrderDashboard.bottomSheets.AddActionBottomSheetFragment
import com.bridabex.goservice.ui.workOrderHistory.WorkOrderHistoryActivity
import com.bridabex.goservice.utils.CREATE_WORK_ORDER
import com.bridabex.goservice.utils.DateHelper
import com.bridabex.goservice.utils.StatusColorUtils
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.appear
import com.bridabex.goservice.utils.formatDoubleToFormattedDecimal
import com.bridabex.goservice.utils.longAtDateFormatter
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

/**
 * Details of one work order, loaded by the id in "work_order_id". The observers of this package
 * handle the responses: they set [workOrder], call [populateUI] and retry through
 * [refreshWorkOrderDetails] and [cancelWorkOrder].
 */
class WorkOrderDetailsActivity : BaseActivity() {

    lateinit var viewModel: WorkOrderDetailsViewModel
    lateinit var workOrder: WorkOrdersItem

    /**
     * Loading mode of the last refresh: a progress dialog (true) or the full-screen loading view
     * (false). The refresh observer reads it to clear the right one.
     */
    var withDialog = false

    private var workOrderId = -1

    /**
     * Note typed in the cancel confirmation, kept so a snackbar retry sends the same note.
     */
    private var cancelNote = ""

    /**
     * Clicks of the per-quote buttons, which are rebuilt on every populateUI.
     */
    private val quoteDisposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        childActivity = this
        setContentView(
            R.layout.activity_work_order_details,
            true,
            true,
            R.layout.toolbar_custom,
            false
        )
        setHomeButtonEnabled()

        findViewById<TextView>(R.id.toolbar_title).text =
            StoreListSingleton.chosenStoreSingleton?.storeKey?.toUpperCase() ?: ""
        compositeDisposable.add(
            findViewById<View>(R.id.toolbar_image).clicks()
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe { goHome() }
        )

        findViewById<MainTitle>(R.id.main_title).setTitle(getString(R.string.work_order_details))

        workOrderId = intent.getIntExtra("work_order_id", -1)

        viewModel = ViewModelProvider(this, ViewModelFactory(application))
            .get(WorkOrderDetailsViewModel::class.java)

        // Subscribed before the first request: the view model's subjects drop earlier emissions.
        setupObservers()
        setupButtons()

        refreshWorkOrderDetails(false)
    }

    /**
     * Each emission is a request stream. It runs on a new thread, is delivered on the main thread
     * to a new observer, and is disposed with the activity.
     */
    private fun setupObservers() {
        compositeDisposable.add(
            viewModel.publishRefresh.subscribe { request ->
                compositeDisposable.add(
                    request.subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(RefreshWorkOrderDetailsObserver(this))
                )
            }
        )
        compositeDisposable.add(
            viewModel.publishCancelWorkOrder.subscribe { request ->
                compositeDisposable.add(
                    request.subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(CancelWorkOrderObserver(this))
                )
            }
        )
        compositeDisposable.add(
            viewModel.publishRetryOrder.subscribe { request ->
                compositeDisposable.add(
                    request.subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(RetryWorkOrderObserver(this))
                )
            }
        )
    }

    private fun setupButtons() {
        setupNavigationButton(R.id.problem_details_button, R.string.problem_details, ProblemDetailsActivity::class.java)
        setupNavigationButton(R.id.history_button, R.string.work_order_history, WorkOrderHistoryActivity::class.java)
        setupNavigationButton(R.id.messages_and_files_button, R.string.messages_and_files, MessagesAndFilesActivity::class.java)
        setupNavigationButton(R.id.service_company_button, R.string.service_company, ServiceCompanyActivity::class.java)
        setupNavigationButton(R.id.work_log_button, R.string.work_log, WorkLogActivity::class.java)
        setupNavigationButton(R.id.related_equipment_button, R.string.related_equipment, RelatedEquipmentActivity::class.java)

        onClick(R.id.add_note_picture_button) {
            val bottomSheet = AddActionBottomSheetFragment.newInstance(workOrder)
            bottomSheet.show(supportFragmentManager, "add_action_bottom_sheet")
        }

        // The request code equals the action type, as for notes (4) and pictures (5).
        onClick(R.id.satisfactory_button) { startAddAction(2) }
        onClick(R.id.unsatisfactory_button) { startAddAction(3) }

        onClick(R.id.review_button) {
            val intent = Intent(this, CreateWorkOrderActivity::class.java)
            intent.putExtra("work_order_object", workOrder)
            intent.putExtra("owner_must_approve_po", workOrder.ownerMustApprovePo(prefs))
            startActivityForResult(intent, CREATE_WORK_ORDER)
        }

        onClick(R.id.cancel_work_order_button) { showCancelConfirmation() }

        onClick(R.id.retry_work_order_button) { retryWorkOrder() }
    }

    private fun setupNavigationButton(buttonId: Int, titleId: Int, target: Class<out Activity>) {
        val button = findViewById<WoDetailsButton>(buttonId)
        button.setTitle(getString(titleId))
        // WoDetailsButton hands its click listener to its inner container.
        compositeDisposable.add(
            button.clicks()
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {
                    ZYLog.logButtonClick(button.getTitle())
                    val intent = Intent(this, target)
                    intent.putExtra("work_order_object", workOrder)
                    startActivity(intent)
                }
        )
    }

    private fun onClick(buttonId: Int, action: () -> Unit) {
        compositeDisposable.add(
            findViewById<LoggedButton>(buttonId).clicks()
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe { action() }
        )
    }

    private fun startAddAction(actionType: Int) {
        val intent = Intent(this, AddActionActivity::class.java)
        intent.putExtra("action_type", actionType)
        intent.putExtra("work_order_object", workOrder)
        startActivityForResult(intent, actionType)
    }

    /**
     * Shows the loaded [workOrder]: summary, the actions the server offers and the screens it
     * leads to.
     */
    fun populateUI() {
        findViewById<WoSummaryHeader>(R.id.wo_summary_header).setupWoSummaryHeader(workOrder, alertDialog)

        val statusText = findViewById<TextView>(R.id.wo_details_status_text)
        statusText.text = workOrder.statusName
        statusText.setTextColor(
            ContextCompat.getColor(this, StatusColorUtils.getStatusColor(workOrder.status ?: -1))
        )

        val creationDate = DateHelper.dateFromISO8601String(workOrder.creationDate)
        findViewById<TextView>(R.id.wo_details_date_text).text = String.format(
            getString(R.string.opened_on_),
            if (creationDate != null) longAtDateFormatter.format(creationDate) else ""
        )

        // Work log and related equipment list the equipment of preventive maintenance orders.
        val isMaintenance = workOrder.workOrderType == WorkOrderType.PreventiveMaintenanceWO.value
        findViewById<View>(R.id.work_log_button).visibility = visibleIf(isMaintenance)
        findViewById<View>(R.id.related_equipment_button).visibility = visibleIf(isMaintenance)

        populateQuoteRequests()

        findViewById<View>(R.id.satisfactory_button).visibility = visibleIf(workOrder.isAwaitingConfirmation())
        findViewById<View>(R.id.unsatisfactory_button).visibility = visibleIf(workOrder.isAwaitingConfirmation())
        findViewById<View>(R.id.review_button).visibility = visibleIf(workOrder.isAwaitingReview(prefs))
        findViewById<View>(R.id.cancel_work_order_button).visibility = visibleIf(workOrder.canCancel(prefs))
        findViewById<View>(R.id.retry_work_order_button).visibility = visibleIf(workOrder.hasRetry())
    }

    /**
     * One button per quote request, each opening the proposal review for its quote.
     */
    private fun populateQuoteRequests() {
        quoteDisposables.clear()
        val container = findViewById<LinearLayout>(R.id.quote_requests_container)
        container.removeAllViews()

        workOrder.quoteRequests?.filterNotNull()?.forEach { quote ->
            val button = LoggedButton(this)
            button.text = String.format(
                getString(R.string.review_cost_proposal_format),
                quote.quoteCurrency ?: workOrder.currency,
                formatDoubleToFormattedDecimal(quote.quoteGross)
            )
            quoteDisposables.add(
                button.clicks()
                    .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                    .subscribe(AddActionConsumer(quote, this, workOrder))
            )
            container.addView(button)
        }
    }

    private fun visibleIf(visible: Boolean) = if (visible) View.VISIBLE else View.GONE

    /**
     * Loads the work order again, behind a progress dialog or the full-screen loading view.
     */
    fun refreshWorkOrderDetails(withDialog: Boolean) {
        this.withDialog = withDialog
        if (withDialog) {
            pDialog.appear(getString(R.string.loading_work_order_details_))
        } else {
            loadingWrapper.showLoadingView()
            loadingWrapper.loadingView.setLoading(true)
        }
        ZYLog.log("Refresh Work Order Details Service Called")
        viewModel.refreshWorkOrderDetails(workOrderId)
    }

    private fun showCancelConfirmation() {
        val noteInput = EditText(this)
        noteInput.hint = getString(R.string.cancel_note_hint)
        val padding = (20 * resources.displayMetrics.density).toInt()
        val frame = FrameLayout(this)
        frame.setPadding(padding, 0, padding, 0)
        frame.addView(noteInput)

        AlertDialog.Builder(this)
            .setTitle(getString(R.string.cancel_work_order))
            .setMessage(getString(R.string.are_you_sure_you_want_to_cancel_this_work_order))
            .setView(frame)
            .setPositiveButton(getString(R.string.yes)) { _, _ ->
                cancelNote = noteInput.text.toString()
                cancelWorkOrder()
            }
            .setNegativeButton(getString(R.string.no), CancelDialogClickListener)
            .show()
    }

    /**
     * Cancels the work order with the note of the last confirmation.
     */
    fun cancelWorkOrder() {
        pDialog.appear(getString(R.string.cancelling_))
        ZYLog.log("Cancel Work Order Service Called")
        viewModel.cancelWorkOrder(workOrder.workOrderId, CancelWorkOrderModel(workOrder.workOrderId, cancelNote))
    }

    fun retryWorkOrder() {
        pDialog.appear(getString(R.string.retrying_))
        ZYLog.log("Retry Work Order Service Called")
        viewModel.retryWorkOrder(workOrder.workOrderId, CancelWorkOrderModel(workOrder.workOrderId))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 0 proposal review, 2/3 rating, 4 note, 5 picture, CREATE_WORK_ORDER owner review.
        when (requestCode) {
            0, 2, 3, 4, 5, CREATE_WORK_ORDER ->
                if (resultCode == Activity.RESULT_OK) refreshWorkOrderDetails(true)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        quoteDisposables.clear()
    }
}
