/*
 * Handles the result of a cancel-work-order request for WorkOrderDetailsActivity. A returned item
 * triggers a refetch of the details, and completion dismisses the progress dialog. An error also
 * dismisses the dialog, then shows a snackbar whose Retry action calls cancelWorkOrder again.
 */
package com.bridabex.goservice.ui.workOrderDetails

import com.bridabex.goservice.R
import com.bridabex.goservice.data.response.WorkOrdersItem
import com.bridabex.goservice.ui.uiComponents.MainTitle
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.dismissDialog
import com.bridabex.goservice.utils.getErrorMessageFromThrowable
import io.reactivex.observers.DisposableObserver

class CancelWorkOrderObserver(val activity: WorkOrderDetailsActivity) : DisposableObserver<WorkOrdersItem>() {
    override fun onComplete() {
        ZYLog.log("Cancel Work Order Service Success")
        activity.pDialog.dismissDialog()
    }

    /**
     * The emitted item is not used; the details are fetched again through
     * refreshWorkOrderDetails(true) instead.
     */
    override fun onNext(localModel: WorkOrdersItem) {
        activity.refreshWorkOrderDetails(true)
    }

    override fun onError(e: Throwable) {
        ZYLog.log("Cancel Work Order Service Error")
        activity.pDialog.dismissDialog()

        val userFriendlyMessage = activity.appErrorConverter.getErrorMessageFromThrowable(e)
        val mainTitle = activity.findViewById<MainTitle>(R.id.main_title)
        activity.showServiceErrorSnackbar(mainTitle, userFriendlyMessage, R.string.retry, CancelWorkOrderRetryCallback(this))
    }

}
