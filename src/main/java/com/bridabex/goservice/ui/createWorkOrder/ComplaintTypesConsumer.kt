/*
 * Subscribes to an Observable of complaint types on a new thread and handles its events on the
 * main thread, writing results into CreateWorkOrderActivity. An emitted list is stored on the
 * activity and the complaint type dialog is set up from it. When the stream completes, the payment
 * details request starts, so that request always follows the complaint types. On error, the
 * loading view shows the message, and tapping it asks for the complaint types again.
 */
package com.bridabex.goservice.ui.createWorkOrder

import android.view.View
import com.bridabex.goservice.data.response.ComplaintTypeResponse
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.getErrorMessageFromThrowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

internal class ComplaintTypesConsumer(private val activity: CreateWorkOrderActivity) :
    Consumer<Observable<List<ComplaintTypeResponse>>> {

    override fun accept(observable: Observable<List<ComplaintTypeResponse>>) {
        // The subscription joins the activity's composite disposable so the activity can cancel it
        // along with its other requests.
        activity.compositeDisposable.add(observable.subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : DisposableObserver<List<ComplaintTypeResponse>>() {
                override fun onNext(resp: List<ComplaintTypeResponse>) {
                    // The list is assigned first so it is already on the activity when
                    // setupComplaintTypeDialog runs.
                    activity.complaintsList = resp
                    activity.setupComplaintTypeDialog()
                }

                override fun onComplete() {
                    ZYLog.log("Get Equipment Complaint Types Service Success")
                    // Reached only on success, so a failed complaint types request leaves payment
                    // details unrequested until a retry completes.
                    activity.viewModel.getPaymentDetails(
                        StoreListSingleton.getStoreNumber(), StoreListSingleton.satelliteNumber
                    )
                }

                override fun onError(e: Throwable) {
                    ZYLog.log("Get Equipment Complaint Types Service Error")
                    // The throwable is turned into a readable message through the activity's error
                    // converter before the loading view shows it.
                    val errorMessage = getErrorMessageFromThrowable(activity.appErrorConverter, e)
                    // The click retries loading the complaint types
                    activity.loadingWrapper.loadingView.set(
                        false,
                        errorMessage,
                        object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                ZYLog.log("Get Equipment Complaint Types Service Called")
                                // Relies on equipDetails having been set by
                                // EquipmentDetailsConsumer. If it is still unset, this click
                                // throws.
                                activity.viewModel.getEquipmentsComplaintTypes(activity.equipDetails.equipmentTypeId)
                            }
                        })

                }
            }))
    }
}
