/*
 * Renders the payment-details reply into the review fragment's card section. When the reply
 * succeeds with a card list, a non-empty list shows the first card, plus a change button for users
 * allowed to edit settings. An empty list instead shows an add-card area. Both paths open
 * AddCreditCardActivity with request code 0, and the fragment's onActivityResult answers that by
 * fetching details again, which comes back through a new observer. An error puts the loading view
 * into an error state whose tap repeats the request.
 */
package com.bridabex.goservice.ui.workOrderActions.actionFragments.proposalCostReviewAction

import android.content.Intent
import android.view.View
import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.bridabex.goservice.R
import com.bridabex.goservice.data.response.PaymentDetailsResponse
import com.bridabex.goservice.ui.addCreditCard.AddCreditCardActivity
import com.bridabex.goservice.ui.uiComponents.LoggedButton
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.UserUtils
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.getErrorMessageFromThrowable
import com.bridabex.goservice.utils.getFacilityType
import com.bridabex.goservice.utils.loadUri
import com.bridabex.goservice.utils.showAlertMessage
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION
import io.reactivex.observers.DisposableObserver
import kotlinx.android.synthetic.main.fragment_proposal_cost_review.view.*
import java.util.concurrent.TimeUnit

class PaymentDetailsObserver (private val consumer: PaymentDetailsConsumer) : DisposableObserver<PaymentDetailsResponse>() {


    override fun onComplete() {
        ZYLog.log("Get Payment Details Service Success")
    }

    override fun onNext(resp: PaymentDetailsResponse) {
        with(consumer.fragment)
        {
        // When success is false or cards is null, neither container is changed, but the content
        // view is still shown below.
        if(resp.success && resp.paymentResult?.cards != null){
            if(!resp.paymentResult.cards.isEmpty()) {
                requireView().add_credit_card_container.visibility = View.GONE
                requireView().credit_card_container.visibility= View.VISIBLE
                if(UserUtils.canEditSettings(prefs)) {
                    requireView().findViewById<LoggedButton>(R.id.change_button).visibility = View.VISIBLE
                    // The click subscription goes into compositeDisposable, so it is disposed
                    // along with the fragment's other subscriptions.
                    compositeDisposable.add(RxView.clicks(requireView().findViewById<LoggedButton>(R.id.change_button)).map(VoidToUnit)
                            .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                            .subscribe{
                        val intent = Intent(activity, AddCreditCardActivity::class.java)
                        // Only the change path sets this extra; the add-card path below starts the
                        // same activity without it.
                        intent.putExtra("change_card", true)
                        startActivityForResult(intent, 0)
                    })
                }
                else requireView().findViewById<LoggedButton>(R.id.change_button).visibility = View.GONE

                // Only the first card is shown; a null entry leaves cardInfo null and the card
                // fields untouched.
                cardInfo = resp.paymentResult.cards[0]?.cardInfo
                cardInfo?.let {
                    // For example, a type T with last four digits 4242 shows as "T **** 4242".
                    requireView().credit_card_number.text = "${it.type} **** ${it.lastFourDigits}"
                    // Month and year are joined with no padding or space, so month 7 and year 26
                    // show as "Exp7/26".
                    requireView().credit_card_expiration.text = "Exp${it.expDateMonth}/${it.expDateYear}"
                    it.typeIcon?.let {
                        // The icon is loaded only when its URI is non-empty and the fragment still
                        // has a context.
                        if(it.isNullOrEmpty()==false && context!=null){
                            requireContext().loadUri(cardInfo?.typeIcon!!,requireView().credit_card_image,true, R.drawable.ic_image_not_found_placeholder)
                        }
                    }
                }
            }
            else{
                requireView().add_credit_card_container.visibility = View.VISIBLE
                requireView().credit_card_container.visibility= View.GONE
                compositeDisposable.add(RxView.clicks(requireView().add_credit_card_container).map(VoidToUnit)
                        .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                        .subscribe{
                            // The permission is checked at click time, not when the add-card area
                            // is shown.
                            if(UserUtils.canEditSettings(prefs)) {
                                val intent = Intent(activity, AddCreditCardActivity::class.java)
                                startActivityForResult(intent, 0)
                            }
                            else {
                                // The message fills the only_location_owner template with the
                                // facility type from prefs.
                                alertDialog.showAlertMessage(String.format(getString(R.string.only_location_owner),getFacilityType(prefs)),getString(R.string.permission_denied),getString(R.string.ok))
                            }

                        })
            }
        }
            // The content replaces the loading view after every reply, including unsuccessful
            // ones.
            loadingWrapper.showContentView()
        }
    }

    override fun onError(e: Throwable) {
        with(consumer.fragment){
            ZYLog.log("Get Payment Details Service Error")
            val error = appErrorConverter.getErrorMessageFromThrowable(e)
            // Loading stops and the error text is shown. Tapping it calls getPaymentDetails again
            // with the same store and satellite numbers.
            loadingWrapper.loadingView.set(false,error, View.OnClickListener {
                ZYLog.log("Get Payment Details Service Called")
                viewModel.getPaymentDetails(StoreListSingleton.getStoreNumber(), StoreListSingleton.getSatelliteNumber());
            })
        }

    }


}
