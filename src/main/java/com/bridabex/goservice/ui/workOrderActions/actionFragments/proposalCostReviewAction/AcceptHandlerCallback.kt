/*
 * Retry action for the accept snackbar: it sends the accept request again and returns true, so the
 * message counts as handled.
 */
package com.bridabex.goservice.ui.workOrderActions.actionFragments.proposalCostReviewAction

import android.os.Handler
import android.os.Message

internal class AcceptHandlerCallback(val observer: AcceptDisposableObserver): Handler.Callback {
    override fun handleMessage(msg: Message?): Boolean {
        observer.fragment.acceptAdditionalCost()
        return true
    }
}
