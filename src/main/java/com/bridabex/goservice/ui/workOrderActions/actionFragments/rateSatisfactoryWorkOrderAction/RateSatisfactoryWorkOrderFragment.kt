/*
 * Shows a work order's service provider, takes a star rating and a note, and submits them through
 * RateSatisfactoryWorkOrderViewModel. A confirm tap runs rateSatisfactoryWO, which checks the
 * rating, shows a progress dialog and asks the view model to publish the request. The subscription
 * made in onActivityCreated subscribes to each published Observable on a new thread and feeds it
 * to a fresh observer from getRatingDisposable. On success that observer replaces the shared work
 * order and closes the activity with RESULT_OK. Otherwise it shows a snackbar whose retry calls
 * rateSatisfactoryWO again.
 */
package com.bridabex.goservice.ui.workOrderActions.actionFragments.rateSatisfactoryWorkOrderAction

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.bridabex.goservice.BaseFragment
import com.bridabex.goservice.R
import com.bridabex.goservice.ViewModelFactory
import com.bridabex.goservice.data.model.SatisfactoryModel
import com.bridabex.goservice.data.model.WorkOrderSingleton
import com.bridabex.goservice.data.response.SuccessWorkOrderActionResponse
import com.bridabex.goservice.data.response.WorkOrdersItem
import com.bridabex.goservice.ui.uiComponents.LoggedButton
import com.bridabex.goservice.utils.appear
import com.bridabex.goservice.utils.dismissDialog
import com.bridabex.goservice.utils.getErrorMessageFromThrowable
import com.bridabex.goservice.utils.showAlertMessage
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class RateSatisfactoryWorkOrderFragment : BaseFragment() {

    /**
     * Read from the arguments set by newInstance; rateSatisfactoryWO throws if it is null at
     * submit time.
     */
    private    var workOrder: WorkOrdersItem? = null

    private lateinit var viewModel: RateSatisfactoryWorkOrderViewModel

    companion object {
        private const val PARAM_WO = "work_order_object"

        /**
         * Puts the work order in the fragment arguments as a Parcelable under PARAM_WO, so it is
         * available again after the fragment is recreated.
         */
        fun newInstance(workOrder: WorkOrdersItem): RateSatisfactoryWorkOrderFragment {
            val fragment = RateSatisfactoryWorkOrderFragment()
            val args = Bundle()
            args.putParcelable(PARAM_WO, workOrder)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_rate_satisfactory_work_order, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        workOrder = arguments?.getParcelable(PARAM_WO)
        val app = activity?.application
        // Throws when the fragment has no activity, because the factory needs the Application.
        val viewModelFactory = app?.let { ViewModelFactory(it) } ?: throw NullPointerException()
        viewModel = ViewModelProvider(this, viewModelFactory).get(RateSatisfactoryWorkOrderViewModel::class.java)
        // This subscription is made before the confirm button is wired, because PublishSubject
        // does not replay: a request published with no subscriber would never be run here. Each
        // emitted Observable gets its own observer, and that observer is held in
        // compositeDisposable.
        compositeDisposable.add(
            viewModel.publishSatisfiedWo
                .subscribe { observer ->
                    observer.subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(getRatingDisposable())
                }
        )
        val serviceCompanyText = requireView().findViewById<TextView>(R.id.service_company_text)
        serviceCompanyText.text = workOrder?.serviceProviderName

        val confirm = requireView().findViewById<LoggedButton>(R.id.confirm_button)
        val confirmClickObservable = RxView.clicks(confirm).map(VoidToUnit)
        compositeDisposable.add(
            confirmClickObservable.throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {
                    rateSatisfactoryWO()
                }
        )
    }

    private fun getRatingDisposable(): DisposableObserver<SuccessWorkOrderActionResponse> {
        val disposable = object : DisposableObserver<SuccessWorkOrderActionResponse>() {

            // onComplete runs after onNext, so the singleton already holds the updated work order
            // when the caller receives RESULT_OK. A refused rating disposed this observer in
            // onNext, so the screen stays open.
            override fun onComplete() {
                ZYLog.log("Rate Satisfactory Service Success")
                activity?.setResult(Activity.RESULT_OK, null)
                activity?.finish()
            }

            override fun onNext(t: SuccessWorkOrderActionResponse) {
                dismissDialog(pDialog)
                // On success the returned work order replaces the shared one in
                // WorkOrderSingleton; a success response without a work order throws.
                if(t.success) {
                    val workOrderSuccessResponse: WorkOrdersItem = t.workOrder ?: throw NullPointerException()
                    WorkOrderSingleton.replaceWoSingleton(workOrderSuccessResponse)
                } else {
                    val confirm = requireView().findViewById<LoggedButton>(R.id.confirm_button)
                    // The retry calls rateSatisfactoryWO, which reads the rating bar and the note
                    // again, so edits made before retrying are the ones sent.
                    showServiceErrorSnackbar(confirm, getString(R.string.something_went_wrong), R.string.retry, Handler.Callback {
                        rateSatisfactoryWO()
                        true
                    })
                    dispose()
                }
            }

            override fun onError(e: Throwable) {
                ZYLog.log("Rate Satisfactory Service Error")
                dismissDialog(pDialog)
                // The message is built from the throwable through appErrorConverter. No dispose is
                // needed here, because the stream has already ended with this error.
                val message = getErrorMessageFromThrowable(appErrorConverter, e)
                val confirm = requireView().findViewById<LoggedButton>(R.id.confirm_button)
                showServiceErrorSnackbar(confirm, message, R.string.retry, Handler.Callback {
                    rateSatisfactoryWO()
                    true
                })
            }
        }
        compositeDisposable.add(disposable)
        return disposable
    }



    internal fun rateSatisfactoryWO() {
        val ratingBar = requireView().findViewById<RatingBar>(R.id.rating_bar)
        // Math.round on the float rating decides this. For example, 0.4 rounds to 0 and stops here
        // with an alert, while 0.5 rounds to 1 and is sent as 1.
        if(Math.round(ratingBar.rating) == 0) {
            showAlertMessage(alertDialog, getString(R.string.please_select_a_rating),"",getString(R.string.ok))
            return
        }
        appear(pDialog, getString(R.string.confirming_))
        // Throws if the work order or its id is missing, after the progress dialog has already
        // been shown.
        val woId = workOrder?.workOrderId ?: throw NullPointerException()
        val rating = Math.round(ratingBar.rating)
        val note = requireView().findViewById<EditText>(R.id.note_edittext).text.toString()
        // The id goes both as the first argument and inside SatisfactoryModel, together with the
        // rounded rating and the note text.
        viewModel.rateSatisfactoryWO(woId, SatisfactoryModel(woId, rating, note))
    }
}
