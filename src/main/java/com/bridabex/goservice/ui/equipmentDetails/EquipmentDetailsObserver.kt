/*
 * Receives the equipment details response for the activity. Each onNext stores the response, fills
 * the screen and shows the content view, then offers to start a work order if openCreateWo was
 * set. onError turns the throwable into a message and puts it on the loading view with a retry
 * that refetches.
 */
package com.bridabex.goservice.ui.equipmentDetails

import android.view.View

import com.bridabex.goservice.R
import com.bridabex.goservice.data.response.EquipmentDetailsResponse
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.getErrorMessageFromThrowable
import com.bridabex.goservice.utils.showMessageWithCancel

import io.reactivex.observers.DisposableObserver

class EquipmentDetailsObserver(private val activity: EquipmentDetailsActivity) : DisposableObserver<EquipmentDetailsResponse>() {
    override fun onComplete() {
        ZYLog.log("Get Equipment Details Service Success")
    }

    override fun onNext(resp: EquipmentDetailsResponse) {
        // Stored before populating, so move and retire actions read these latest details.
        activity.equipDetails = resp
        activity.populateEquipmentDetails(resp)
        activity.loadingWrapper.showContentView()

        if (activity.openCreateWo) {
            // Cleared before the dialog, so a later refetch or retry does not offer work order
            // creation again.
            activity.openCreateWo = false
            showMessageWithCancel(
                    activity.alertDialog,
                    activity.getString(R.string.create_work_order),
                    activity.getString(R.string.would_you_like_to_proceed_creating_wo),
                    activity.getString(R.string.yes),
                    activity.getString(R.string.no)) {
                activity.proceedRequestServicing()
            }
        }
    }

    override fun onError(e: Throwable) {
        ZYLog.log("Get Equipment Details Service Error")
        val errorMsg = getErrorMessageFromThrowable(activity.appErrorConverter, e)
        activity.loadingWrapper.loadingView.set(false, errorMsg, View.OnClickListener {
            activity.getEquipmentDetails()
        })
    }
}
