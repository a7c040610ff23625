/*
 * Shows the saved payment cards for the current store, or an add-card prompt when there are none.
 * onActivityCreated builds the view model, subscribes to publishPaymentDetails and only then
 * requests the details. Each Observable the view model publishes gets its own DisposableObserver,
 * which fills the views on the main thread. Adding a card and changing one both open
 * AddCreditCardActivity under the same request code. A RESULT_OK from that screen reloads the
 * list.
 */
package com.bridabex.goservice.ui.paymentMethods

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bridabex.goservice.BaseFragment
import com.bridabex.goservice.R
import com.bridabex.goservice.ViewModelFactory
import com.bridabex.goservice.data.response.CardsItem
import com.bridabex.goservice.data.response.PaymentDetailsResponse
import com.bridabex.goservice.ui.addCreditCard.AddCreditCardActivity
import com.bridabex.goservice.ui.uiComponents.LoggedButton
import com.bridabex.goservice.utils.PreferenceHelper
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.UserUtils
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.getErrorMessageFromThrowable
import com.bridabex.goservice.utils.getFacilityType
import com.bridabex.goservice.utils.showAlertMessage
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

/**
 * Request code used both for adding a first card and for changing an existing one, so
 * onActivityResult handles both alike.
 */
const val ADD_PAYMENT_METHOD = 0

class PaymentMethodsFragment : BaseFragment() {

    private lateinit var paymentMethodsRecyclerAdapter: PaymentMethodsRecyclerAdapter
    private lateinit var viewModel: PaymentMethodsViewModel
    /**
     * Holds the non-null cards from the latest successful response that had at least one card; the
     * change callback checks it before opening the change screen.
     */
    private var cardsList: List<CardsItem>? = null




    companion object {
        fun newInstance(): PaymentMethodsFragment {
            return PaymentMethodsFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return wrap(requireContext(), R.layout.fragment_payment_methods)
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The `!!` throws if the fragment has no activity at this point, so the view model must be
        // built while attached.
        viewModel = ViewModelProvider(this, ViewModelFactory(this.activity?.application!!))
            .get(PaymentMethodsViewModel::class.java)
        // The subscription must exist before the request is made; if the subject does not replay,
        // a response published before subscribing would be missed.
        setupObserver()
        getPaymentMethodsList()
    }


    private fun getPaymentMethodsList(){
        // The loading view stays up until onNext calls showContentView or onError hands it an
        // error and a retry action.
        loadingWrapper.loadingView.setLoading(true)
        ZYLog.log("Get Payment Methods Service Called")
        viewModel.getPaymentDetails(StoreListSingleton.getStoreNumber(), StoreListSingleton.satelliteNumber)
    }


    private fun setupObserver() {
        // The outer stream emits one Observable per request; each inner one is subscribed
        // separately, so the first load, reloads and retries each get a fresh observer.
        compositeDisposable.add(viewModel.publishPaymentDetails
            .subscribe {
                // The request runs on a new thread and results come back on the main thread,
                // because onNext changes views.
                it.subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(getPaymentMethodsObserver())
            })
    }


    private fun getPaymentMethodsObserver(): DisposableObserver<PaymentDetailsResponse> {
        val disposableObserver = object : DisposableObserver<PaymentDetailsResponse>() {
            override fun onNext(resp: PaymentDetailsResponse) {
                if(resp.success){
                    // Null entries are dropped, and a null paymentResult or cards list gives null,
                    // which the next check treats the same as an empty list.
                    val cardsList = resp.paymentResult?.cards?.filterNotNull()
                    // For example, cards [null] filters to an empty list and shows the add prompt
                    // instead of the recycler.
                    if(cardsList.isNullOrEmpty()){
                        requireView().findViewById<LinearLayout>(R.id.add_container).visibility = View.VISIBLE
                        requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
                        requireView().findViewById<LoggedButton>(R.id.add_button).setOnClickListener {
                            // Permission is checked when the button is clicked, not when the
                            // prompt is shown.
                            if(UserUtils.canEditSettings(PreferenceHelper.defaultPrefs(requireContext()))){
                                startActivityForResult(Intent(activity, AddCreditCardActivity::class.java),ADD_PAYMENT_METHOD)
                            } else {
                                alertDialog.showAlertMessage(String.format(getString(R.string.only_location_owner), getFacilityType(PreferenceHelper.defaultPrefs(requireContext()))), getString(R.string.permission_denied), getString(R.string.ok))
                            }
                        }
                    } else {
                        requireView().findViewById<LinearLayout>(R.id.add_container).visibility = View.GONE
                        requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                        this@PaymentMethodsFragment.cardsList = cardsList
                        val creditCardListCallback = object : CreditCardListCallback {
                            override fun onItemSelected(position: Int) {
                                // Every row opens the same change screen with change_card set to
                                // true; the position argument does not change the intent.
                                if (this@PaymentMethodsFragment.cardsList != null && this@PaymentMethodsFragment.cardsList!!.isNotEmpty()) {
                                    val intent = Intent(activity, AddCreditCardActivity::class.java)
                                    intent.putExtra("change_card", true)
                                    startActivityForResult(intent, ADD_PAYMENT_METHOD)
                                }
                            }
                        }

                        // The adapter is rebuilt on each successful load, and canEditSettings is
                        // read here, so rows show the change button according to the permission at
                        // load time.
                        paymentMethodsRecyclerAdapter = PaymentMethodsRecyclerAdapter(cardsList, UserUtils.canEditSettings(PreferenceHelper.defaultPrefs(requireContext())) ,creditCardListCallback)
                        requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
                        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = paymentMethodsRecyclerAdapter
                    }
                }
                // Also reached when success is false, which shows the content without touching the
                // add prompt or the recycler.
                loadingWrapper.showContentView()
            }

            override fun onComplete() {
                ZYLog.log("Get Payment Methods Service Success")
            }

            override fun onError(e: Throwable) {
                ZYLog.log("Get Payment Methods Service Error")
                // Passes false, a message converted from the throwable, and a retry listener to
                // the loading view.
                loadingWrapper.loadingView.set(false,
                    appErrorConverter.getErrorMessageFromThrowable(e),
                    View.OnClickListener {
                        ZYLog.log("Get Payment Methods Service Called")
                        // Retry asks for the same store as the first load.
                        viewModel.getPaymentDetails(StoreListSingleton.getStoreNumber(), StoreListSingleton.satelliteNumber)

                    })
            }
        }
        // Tracked in compositeDisposable next to the outer subscription, so it is disposed
        // together with it.
        compositeDisposable.add(disposableObserver)
        return disposableObserver
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // A cancelled or failed result leaves the current list as it is.
            ADD_PAYMENT_METHOD -> if (resultCode == Activity.RESULT_OK) {
                getPaymentMethodsList()
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }


    override fun onResume() {
        super.onResume()
        // The first resume is skipped because onActivityCreated has already started a load; this
        // flips firstOpen to false so that later resumes call populateUi.
        if (firstOpen) {
            firstOpen = !firstOpen
        } else {
            populateUi()

        }
    }


    private fun populateUi() {

    }
}
