/*
 * Runs the reject request and reacts to its result. The Observable is subscribed on a new thread
 * and observed on the main thread. The subscription is kept in the activity's compositeDisposable.
 * When an item arrives, the progress dialog is dismissed, RESULT_OK is set and the activity
 * finishes. On an error, the dialog is dismissed, the throwable is turned into a message, and a
 * snackbar offers a retry that calls rejectWO again.
 */
package com.bridabex.goservice.ui.createWorkOrder

import android.app.Activity
import android.os.Handler

import com.bridabex.goservice.R
import com.bridabex.goservice.data.response.WorkOrdersItem
import com.bridabex.goservice.ui.uiComponents.LoggedButton
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.getErrorMessageFromThrowable

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

class RejectRequestConsumer(private val activity: CreateWorkOrderActivity) : Consumer<Observable<WorkOrdersItem>> {

    override fun accept(it: Observable<WorkOrdersItem>) {
        // The callbacks must run on the main thread because they touch dialogs and views and call
        // finish.
        activity.compositeDisposable.add(it.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<WorkOrdersItem>() {
                    // Only logs, because the activity already finishes in onNext.
                    override fun onComplete() {
                        ZYLog.log("Reject WO Service Success")

                    }

                    override fun onNext(resp: WorkOrdersItem) {
                        activity.apply {
                            pDialog.dismiss()

                            setResult(Activity.RESULT_OK, null)
                            finish()
                        }
                    }

                    override fun onError(e: Throwable) {
                        // The progress dialog is dismissed first so it does not stay on screen
                        // behind the snackbar.
                        activity.pDialog.dismiss()
                        ZYLog.log("Reject WO Service Error")

                        val errorMessage = getErrorMessageFromThrowable(activity.appErrorConverter, e)
                        // The reject button serves as the anchor view for the snackbar.
                        val rootView = activity.findViewById<LoggedButton>(R.id.reject_button)

                        activity.showServiceErrorSnackbar(rootView, errorMessage, R.string.retry, Handler.Callback {
                            activity.rejectWO()
                            // Returning true marks the retry as handled.
                            return@Callback true
                        })
                    }
                }))
    }
}
