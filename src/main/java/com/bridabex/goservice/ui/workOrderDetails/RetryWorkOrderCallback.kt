package com.bridabex.goservice.ui.workOrderDetails

import android.os.Handler
import android.os.Message

/**
 * Snackbar action handler. It retries the work order, and returning true marks the message handled.
 */
internal class RetryWorkOrderCallback(private val observer: RetryWorkOrderObserver): Handler.Callback {
    override fun handleMessage(msg: Message?): Boolean {
        observer.activity.retryWorkOrder()
        return true
    }
}
