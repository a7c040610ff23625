/*
 * Receives the refetched work order for WorkOrderDetailsActivity, and the activity's withDialog
 * flag decides how loading and errors are shown. onNext stores the new item and redraws the
 * screen. onComplete and onError both dismiss the progress dialog. Without a dialog, they switch
 * the loading wrapper either to the content or to an error state with a retry.
 */
package com.bridabex.goservice.ui.workOrderDetails

import com.bridabex.goservice.R
import com.bridabex.goservice.data.model.WorkOrderSingleton
import com.bridabex.goservice.data.response.WorkOrdersItem
import com.bridabex.goservice.ui.uiComponents.WoDetailsButton
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.dismissDialog
import com.bridabex.goservice.utils.getErrorMessageFromThrowable
import io.reactivex.observers.DisposableObserver

class RefreshWorkOrderDetailsObserver(val activity: WorkOrderDetailsActivity) : DisposableObserver<WorkOrdersItem>() {
    override fun onComplete() {
        ZYLog.log("Refresh Work Order Details Service Success")
        activity.pDialog.dismissDialog()

        if (!activity.withDialog) {
            activity.loadingWrapper.showContentView()
        }
    }

    override fun onNext(newWorkOrder: WorkOrdersItem) {
        // The activity field and WorkOrderSingleton are both updated before populateUI runs, so
        // they already hold the new item when the screen is redrawn.
        activity.workOrder = newWorkOrder
        WorkOrderSingleton.replaceWoSingleton(newWorkOrder)
        activity.populateUI()
    }

    override fun onError(e: Throwable) {
        ZYLog.log("Refresh Work Order Details Service Error")
        activity.pDialog.dismissDialog()

        val userFriendlyMessage = activity.appErrorConverter.getErrorMessageFromThrowable(e)

        // Without a dialog, the error message replaces the content in the loading view and offers
        // a tap-to-retry; with one, a snackbar anchored on the problem details button offers Retry
        // instead.
        if (!activity.withDialog) {
            activity.loadingWrapper.loadingView.set(false, userFriendlyMessage, RefreshWorkOrderClickListener(this))
        } else {
            val problemDetailsButton = activity.findViewById<WoDetailsButton>(R.id.problem_details_button)
            activity.showServiceErrorSnackbar(problemDetailsButton, userFriendlyMessage, R.string.retry, RefreshWorkOrderCallback(this))
        }

    }

}
