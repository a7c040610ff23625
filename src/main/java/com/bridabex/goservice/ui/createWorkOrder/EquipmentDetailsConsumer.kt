/*
 * Subscribes to an Observable of equipment details on a new thread and handles its events on the
 * main thread for CreateWorkOrderActivity. Each emitted response is stored on the activity, and
 * the screen then moves on through proceedAfterEquipDetails. An error shows its message on the
 * loading view, with a click that closes the screen.
 */
package com.bridabex.goservice.ui.createWorkOrder

import android.view.View
import com.bridabex.goservice.data.response.EquipmentDetailsResponse
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.getErrorMessageFromThrowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

internal class EquipmentDetailsConsumer(private val activity: CreateWorkOrderActivity) :
    Consumer<Observable<EquipmentDetailsResponse>> {

    override fun accept(observable: Observable<EquipmentDetailsResponse>) {
        // Adding the subscription to the activity's composite disposable lets the activity cancel
        // it with its other requests.
        activity.compositeDisposable.add(observable.subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : DisposableObserver<EquipmentDetailsResponse>() {
                // This only logs, because all the work happens in onNext, so a stream that
                // completes without emitting leaves the screen where it was.
                override fun onComplete() {
                    ZYLog.log("Get Equipment Details Service Success")
                }

                override fun onNext(resp: EquipmentDetailsResponse) {
                    // Stored before proceedAfterEquipDetails runs; the complaint-type retry later
                    // reads it.
                    activity.equipDetails = resp
                    activity.proceedAfterEquipDetails()
                }

                override fun onError(e: Throwable) {
                    ZYLog.log("Get Equipment Details Service Error")
                    val errorMessage = getErrorMessageFromThrowable(activity.appErrorConverter, e)
                    // Without equipment details the screen cannot continue, so the click closes it
                    activity.loadingWrapper.loadingView.set(
                        false,
                        errorMessage,
                        object : View.OnClickListener {
                            override fun onClick(v: View?) {
                               activity.finish()
                            }
                        })
                }
            }))
    }

}
