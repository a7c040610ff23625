/*
 * Retry action for the decline snackbar: it resends the decline request and returns true, so the
 * message is handled.
 */
package com.bridabex.goservice.ui.workOrderActions.actionFragments.proposalCostReviewAction

import android.os.Handler
import android.os.Message

internal class DeclineHandlerCallback(val observer: DeclineDisposableObserver) : Handler.Callback {
    override fun handleMessage(msg: Message?): Boolean {
        observer.fragment.declineAdditionalCost()
        return true
    }
}
