/*
 * Snackbar Retry handler for a failed refresh: it calls refreshWorkOrderDetails(true) again and
 * returns true to mark the message handled.
 */
package com.bridabex.goservice.ui.workOrderDetails

import android.os.Handler
import android.os.Message

internal class RefreshWorkOrderCallback(private val observer: RefreshWorkOrderDetailsObserver): Handler.Callback {
    override fun handleMessage(msg: Message?): Boolean {
        observer.activity.refreshWorkOrderDetails(true)
        return true
    }
}
