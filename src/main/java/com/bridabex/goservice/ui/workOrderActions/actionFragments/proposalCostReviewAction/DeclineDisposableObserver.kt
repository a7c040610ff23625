/*
 * Handles the reply to the decline-additional-cost request for AdditionalCostReviewFragment. On a
 * successful reply it stores the returned work order in the shared singleton, and the stream's
 * completion closes the screen. A failed reply or an error closes the progress dialog and shows a
 * snackbar on the decline button. That snackbar's retry action runs through DeclineHandlerCallback
 * back into declineAdditionalCost. A new instance is made and tracked by the fragment for each
 * emitted request.
 */
package com.bridabex.goservice.ui.workOrderActions.actionFragments.proposalCostReviewAction

import android.app.Activity
import com.bridabex.goservice.R
import com.bridabex.goservice.data.model.WorkOrderSingleton
import com.bridabex.goservice.data.response.SuccessWorkOrderActionResponse
import com.bridabex.goservice.utils.dismissDialog
import com.bridabex.goservice.utils.getErrorMessageFromThrowable
import com.bridabex.goservice.utils.ZYLog
import io.reactivex.observers.DisposableObserver
import kotlinx.android.synthetic.main.fragment_proposal_cost_review.view.*

class DeclineDisposableObserver (internal val fragment: AdditionalCostReviewFragment) : DisposableObserver<SuccessWorkOrderActionResponse>() {

    // Finishes with RESULT_OK once the stream completes. A success false in onNext disposes this
    // observer first, so the screen then stays open.
    override fun onComplete() {
        ZYLog.log("Decline Additional Cost Service Success")
        fragment.activity?.setResult(Activity.RESULT_OK, null)
        fragment.activity?.finish()
    }

    override fun onNext(resp: SuccessWorkOrderActionResponse) {
        // Dismissing first means the progress dialog closes whether or not the reply reports
        // success.
        dismissDialog(fragment.pDialog)
        if(resp.success){
            WorkOrderSingleton.replaceWoSingleton(resp.workOrder!!)
        } else {
            fragment.showServiceErrorSnackbar(fragment.requireView().decline_button, fragment.getString(R.string.something_went_wrong), R.string.retry, DeclineHandlerCallback(this))
            dispose()
        }
    }

    override fun onError(e: Throwable) {
        ZYLog.log("Decline Additional Cost Service Error")
        dismissDialog(fragment.pDialog)
        // The error converter turns the throwable into the message shown beside the retry action.
        val error = fragment.appErrorConverter.getErrorMessageFromThrowable(e)
        fragment.showServiceErrorSnackbar(fragment.requireView().decline_button, error, R.string.retry, DeclineHandlerCallback(this))
    }

}
