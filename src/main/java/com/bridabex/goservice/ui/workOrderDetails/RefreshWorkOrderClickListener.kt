/*
 * Retry tap on the loading view after a failed refresh without a dialog; it refreshes with false.
 */
package com.bridabex.goservice.ui.workOrderDetails

import android.view.View

internal class RefreshWorkOrderClickListener(private val observer: RefreshWorkOrderDetailsObserver): View.OnClickListener {
    override fun onClick(v: View?) {
        observer.activity.refreshWorkOrderDetails(false)
    }
}
