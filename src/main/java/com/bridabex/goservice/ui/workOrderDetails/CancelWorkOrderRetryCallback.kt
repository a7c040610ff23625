/*
 * Snackbar Retry handler for a failed cancel: it reruns the activity's cancelWorkOrder and returns
 * true to mark the message handled.
 */
package com.bridabex.goservice.ui.workOrderDetails

import android.os.Handler
import android.os.Message

internal class CancelWorkOrderRetryCallback(private val observer: CancelWorkOrderObserver): Handler.Callback {
    override fun handleMessage(msg: Message?): Boolean {
        observer.activity.cancelWorkOrder()
        return true
    }
}
