/*
 * Shows the cost breakdown of one quote request on a work order and lets the user accept or
 * decline it. newInstance packs the work order and quote id into the arguments. onActivityCreated
 * then reads them, builds the view model, subscribes to its streams, fills in the costs and parts,
 * wires the buttons and requests payment details. Each accept or decline call goes to the view
 * model, whose published Observable is subscribed off the main thread with a new Accept or Decline
 * observer. Payment details flow through PaymentDetailsConsumer and PaymentDetailsObserver, which
 * fill the card section and read cardInfo and prefs here.
 */
package com.bridabex.goservice.ui.workOrderActions.actionFragments.proposalCostReviewAction

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.bridabex.goservice.BaseFragment
import com.bridabex.goservice.R
import com.bridabex.goservice.ViewModelFactory
import com.bridabex.goservice.data.enums.WorkOrderAction
import com.bridabex.goservice.data.model.ProposalActionModel
import com.bridabex.goservice.data.response.CardInfo
import com.bridabex.goservice.data.response.QuoteRequestModel
import com.bridabex.goservice.data.response.SuccessWorkOrderActionResponse
import com.bridabex.goservice.data.response.WorkOrdersItem
import com.bridabex.goservice.utils.PreferenceHelper
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.appear
import com.bridabex.goservice.utils.formatDoubleToFormattedDecimal
import com.bridabex.goservice.utils.getDoubleValue
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_proposal_cost_review.view.*
import java.util.concurrent.TimeUnit

class AdditionalCostReviewFragment : BaseFragment() {

    private var workOrder: WorkOrdersItem? = null

    /**
     * Starts at -1 and is overwritten from the arguments, where it stays -1 if the key is absent
     * or becomes null if there are no arguments.
     */
    private var quoteRequestId: Int? = -1
    /**
     * Set by PaymentDetailsObserver to the first card of the payment response.
     */
    var cardInfo: CardInfo? = null
    lateinit var viewModel: ProposalCostReviewViewModel
    private var quoteRequest: QuoteRequestModel? = null
    /**
     * Prefixed to every amount shown and replaced by the work order's currency when a work order
     * is present.
     */
    private var currency = "$"
    /**
     * Assigned in onActivityCreated before payment details are requested, because
     * PaymentDetailsObserver reads it to decide card permissions.
     */
    lateinit var prefs : SharedPreferences

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return wrap(requireContext(), R.layout.fragment_proposal_cost_review)
    }

    companion object {
        /**
         * The two argument keys must match the ones read in onActivityCreated.
         */
        fun newInstance(workOrder: WorkOrdersItem, quoteRequestId: Int): AdditionalCostReviewFragment {
            val additionalCostReviewFragment =             AdditionalCostReviewFragment()
            val args = Bundle()
            args.putParcelable("work_order_object", workOrder)
            args.putInt("work_order_quote_id_object", quoteRequestId)
            additionalCostReviewFragment.arguments = args
            return additionalCostReviewFragment
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        workOrder = arguments?.getParcelable("work_order_object")
        quoteRequestId =arguments?.getInt("work_order_quote_id_object",-1)

        // The !! throws if the fragment has no activity at this point.
        val factory = ViewModelFactory(activity?.application!!)
        viewModel = ViewModelProvider(this,factory).get(ProposalCostReviewViewModel::class.java)
        // The view model streams are subscribed here, before the payment request below and before
        // any button can be tapped.
        setupObservables()
        prefs = PreferenceHelper.defaultPrefs(requireContext())

        workOrder?.let {
            currency = it.currency
            // The quote request to review is the one whose id was passed in the arguments
            it.quoteRequests?.first { quoteRequest -> quoteRequest?.quoteRequestId == quoteRequestId}?.let {
                this.quoteRequest = it
                val totalCost = it.quoteNet
                // Both the header total and the bottom total come from quoteNet, while the
                // subtotal uses quoteGross.
                requireView().total_cost_detail_section.text = currency + totalCost.formatDoubleToFormattedDecimal()
                requireView().labor_cost.text  = currency+  it.laborCost.formatDoubleToFormattedDecimal()
                requireView().parts_cost.text = currency+ it.partsCost.formatDoubleToFormattedDecimal()
                requireView().travel_cost.text = currency+ it.travelCost.formatDoubleToFormattedDecimal()
                requireView().total.text = currency + totalCost.formatDoubleToFormattedDecimal()
                requireView().transaction_fee.text = currency + it.quoteCommission.formatDoubleToFormattedDecimal()
                requireView().subtotal.text = currency+  it.quoteGross.formatDoubleToFormattedDecimal()
                requireView().taxes.text = currency+  it.taxes.formatDoubleToFormattedDecimal()
                requireView().transaction_fee_text.text = "Transaction Fee (${it.quoteCommissionPct.formatDoubleToFormattedDecimal(true)}%)"
                requireView().action_note.text =it.note

                //Show Parts List
                it.partsQuote?.let {
                    requireView().parts_container.visibility= View.VISIBLE;
                    for (part in it) {
                        // Rows are inflated without a parent and attached by the addView call
                        // below.
                        val row = LayoutInflater.from(context).inflate(R.layout.parts_display_row, null, false)
                        row.findViewById<TextView>(R.id.part_name).text = part?.name
                        part.price?.let {
                            row.findViewById<TextView>(R.id.part_price).text = it.toString().getDoubleValue().formatDoubleToFormattedDecimal()
                        } ?:  kotlin.run {
                            // A missing price is written back to the part as 0.0, so the row shows
                            // zero and the model itself is changed.
                            part.price = 0.0
                            row.findViewById<TextView>(R.id.part_price).text = part.price.toString().getDoubleValue().formatDoubleToFormattedDecimal()
                        }

                        requireView().parts_container.addView(row)
                    }
                    requireView().parts_container.visibility= View.VISIBLE;
                } ?: kotlin.run {
                    // Only a null parts list hides the section; an empty list keeps it visible
                    // with no rows.
                    requireView().parts_container.visibility= View.GONE;
                }

                // throttleFirst passes the first click and drops any more within
                // SHORT_THROTTLE_DURATION milliseconds, so a double tap sends one request.
                RxView.clicks(requireView().accept_button).map(VoidToUnit)
                        .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                        .subscribe{
                    acceptAdditionalCost()
                }

                RxView.clicks(requireView().decline_button).map(VoidToUnit)
                        .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                        .subscribe{
                    declineAdditionalCost()
                }
                // The loading view stays until PaymentDetailsObserver shows the content or puts
                // the loading view into its error state.
                loadingWrapper.loadingView.setLoading(true)
                loadingWrapper.showLoadingView()
                // Buttons are wired and payment details requested only when the work order exists
                // and a quote with the given id was found.
                viewModel.getPaymentDetails(StoreListSingleton.getStoreNumber(),StoreListSingleton.getSatelliteNumber());
            }
        }
    }

    /**
     * A card added or changed in AddCreditCardActivity (request 0) is fetched again and shown.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            loadingWrapper.showLoadingView()
            viewModel.getPaymentDetails(StoreListSingleton.getStoreNumber(), StoreListSingleton.getSatelliteNumber())
        }
    }

    /**
     * Also called by AcceptHandlerCallback on retry. The !! checks throw if the work order or
     * quote id is missing. The note typed by the user goes along with the Accept action value.
     */
    internal fun acceptAdditionalCost() {
        pDialog.appear(getString(R.string.accepting_))
        viewModel.acceptAdditionalCost(workOrderId = workOrder?.workOrderId!! ,
                quoteId = quoteRequestId!!,
                proposalActionModel = ProposalActionModel(workOrder?.workOrderId!!, WorkOrderAction.Accept.value,
                        requireView().note_edittext.text.toString()))

    }

    /**
     * Each stream emits an Observable for one service call. It runs on a new thread and delivers
     * on the main thread, so the observers may touch views.
     */
    private fun setupObservables() {
        compositeDisposable.add(viewModel.publishAcceptWo
                .subscribe { serviceCallInfoObs ->
                    serviceCallInfoObs
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(acceptDisposableObserver)

                })

        compositeDisposable.add(viewModel.publishDeclineWo
                .subscribe { serviceCallInfoObs ->
                    serviceCallInfoObs
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(declineDisposableObserver)

                })

        // Payment details are subscribed through PaymentDetailsConsumer, which adds its observer
        // to compositeDisposable.
        compositeDisposable.add(viewModel.publishPaymentDetails
                .subscribe (PaymentDetailsConsumer(this)))
    }

    /**
     * This is a getter, not a stored field, so each read creates and registers a new observer.
     * Each accept call's Observable therefore gets its own observer, which the compositeDisposable
     * disposes with the others.
     */
    private val acceptDisposableObserver: DisposableObserver<SuccessWorkOrderActionResponse>
        get() {
            val serviceObserver = AcceptDisposableObserver(this )
            compositeDisposable.add(serviceObserver)
            return serviceObserver
        }

    /**
     * Mirrors acceptAdditionalCost with the Decline action value. DeclineHandlerCallback calls it
     * on retry.
     */
    internal fun declineAdditionalCost() {
        pDialog.appear(getString(R.string.declining_))
        viewModel.declineAdditionalCost(workOrderId = workOrder?.workOrderId!! ,
                quoteId = quoteRequestId!!,
                proposalActionModel = ProposalActionModel(workOrder?.workOrderId!!,WorkOrderAction.Decline.value,
                        requireView().note_edittext.text.toString()))
    }

    /**
     * Like the accept getter, each read makes a new DeclineDisposableObserver tracked by
     * compositeDisposable.
     */
    private val declineDisposableObserver: DisposableObserver<SuccessWorkOrderActionResponse>
        get() {
            val serviceObserver = DeclineDisposableObserver(this )
            compositeDisposable.add(serviceObserver)
            return serviceObserver
        }
}
