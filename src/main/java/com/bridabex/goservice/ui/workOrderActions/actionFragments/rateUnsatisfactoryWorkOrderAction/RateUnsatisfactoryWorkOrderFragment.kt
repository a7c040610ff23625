/*
 * Lets the user submit a note rating a work order as unsatisfactory, and closes the host activity
 * once the server accepts it. The work order arrives as a parcelable argument: its provider name
 * fills a label, and its id goes into each request. A confirm click calls rateUnsatisfied, which
 * shows a progress dialog and asks the view model to publish a request stream. The subscription
 * made in onActivityCreated runs each published stream off the main thread and hands its results
 * to a new observer from getRatingDisposable. That observer updates WorkOrderSingleton on success,
 * or offers a retry snackbar on error or refusal.
 */
package com.bridabex.goservice.ui.workOrderActions.actionFragments.rateUnsatisfactoryWorkOrderAction

import android.app.Activity.RESULT_OK
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.jakewharton.rxbinding2.view.clicks
import com.bridabex.goservice.BaseFragment
import com.bridabex.goservice.R
import com.bridabex.goservice.ViewModelFactory
import com.bridabex.goservice.data.model.UnsatisfactoryModel
import com.bridabex.goservice.data.model.WorkOrderSingleton
import com.bridabex.goservice.data.response.SuccessWorkOrderActionResponse
import com.bridabex.goservice.data.response.WorkOrdersItem
import com.bridabex.goservice.ui.uiComponents.LoggedButton
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.appear
import com.bridabex.goservice.utils.dismissDialog
import com.bridabex.goservice.utils.getErrorMessageFromThrowable
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

class RateUnsatisfactoryWorkOrderFragment : BaseFragment() {

    private lateinit var viewModel: RateUnsatisfactoryWorkOrderViewModel

    companion object {

        /**
         * Stores the work order under the same key that onActivityCreated reads back, so the two
         * string literals must stay identical.
         */
        fun newInstance(workOrder: WorkOrdersItem): RateUnsatisfactoryWorkOrderFragment {
            val fragment = RateUnsatisfactoryWorkOrderFragment()
            val bundle = Bundle()
            bundle.putParcelable("work_order_object", workOrder)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Stays null until onActivityCreated reads the argument, and rateUnsatisfied throws while it
     * is null.
     */
    private var workOrder: WorkOrdersItem? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_rate_unsatisfactory_work_order, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // If the argument is missing, the provider label stays empty and every confirm click
        // throws a NullPointerException.
        workOrder = arguments?.getParcelable("work_order_object")
        viewModel = ViewModelProvider(
            this,
            ViewModelFactory(
                activity?.application ?: throw NullPointerException()
            )
        ).get(RateUnsatisfactoryWorkOrderViewModel::class.java)

        // This subscription must exist before the first click, because a PublishSubject delivers
        // only items emitted after subscribing.
        compositeDisposable.add(
            viewModel.publishUnsatisfiedWo.subscribe {
                // Each request runs on its own new thread, and its result comes back on the main
                // thread so the observer can touch views.
                it.subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(getRatingDisposable())
            }
        )

        requireView().findViewById<TextView>(R.id.service_company_text).text =
            workOrder?.serviceProviderName

        compositeDisposable.add(
            requireView().findViewById<LoggedButton>(R.id.confirm_button).clicks()
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {
                    rateUnsatisfied()
                }
        )
    }

    /**
     * Builds a new observer for each request and registers it with compositeDisposable, so it is
     * disposed along with the fragment's other subscriptions.
     */
    private fun getRatingDisposable(): DisposableObserver<SuccessWorkOrderActionResponse> {
        val ratingDisposable = object : DisposableObserver<SuccessWorkOrderActionResponse>() {
            override fun onError(e: Throwable) {
                ZYLog.log("Rate Unsatisfactory Service Error")
                dismissDialog(pDialog)

                val errorMessage =
                    appErrorConverter.getErrorMessageFromThrowable(
                        e
                    )
                // Retry resends the same work order with the note as currently typed, through a
                // new request and a new observer.
                val messageCallback =
                    Handler.Callback {
                        rateUnsatisfied()
                        true
                    }
                showServiceErrorSnackbar(
                    requireView().findViewById(R.id.confirm_button),
                    errorMessage,
                    R.string.retry,
                    messageCallback
                )
            }

            override fun onNext(response: SuccessWorkOrderActionResponse) {
                dismissDialog(pDialog)
                //If the request succeeded then update the singleton
                if (response.success == true) {
                    // A success without a work order throws instead of leaving the singleton
                    // unchanged.
                    val workOrder = response.workOrder ?: throw NullPointerException()
                    WorkOrderSingleton.replaceWoSingleton(workOrder)
                } else {
                    showServiceErrorSnackbar(
                        requireView().findViewById(R.id.confirm_button),
                        getString(R.string.something_went_wrong),
                        R.string.retry,
                        Handler.Callback {
                            rateUnsatisfied()
                            true
                        }
                    )
                    // Disposing here blocks the following onComplete, so the activity stays open
                    // for a retry.
                    dispose()
                }
            }

            // Reports RESULT_OK to the calling activity and closes it once the request stream
            // completes. A refused rating disposed this observer in onNext, so it stays open.
            override fun onComplete() {
                ZYLog.log("Rate Unsatisfactory Service Success")
                activity?.setResult(RESULT_OK, null)
                activity?.finish()
            }
        }
        compositeDisposable.add(ratingDisposable)
        return ratingDisposable
    }

    fun rateUnsatisfied() {
        // The observer's onNext or onError dismisses this dialog.
        pDialog.appear(getString(R.string.submitting_))
        // The same id is sent twice: as the call's own argument and inside the UnsatisfactoryModel
        // with the note text.
        viewModel.rateUnsatisfactoryWO(
            workOrder?.workOrderId ?: throw NullPointerException(),
            UnsatisfactoryModel(
                workOrder?.workOrderId ?: throw NullPointerException(),
                requireView().findViewById<EditText>(R.id.note_edittext).text.toString()
            )
        )
    }
}
