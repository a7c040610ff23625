/*
 * Collects a payment card and a billing address, then submits them through AddCreditCardViewModel
 * for the chosen store. On creation the activity sets up text watchers and subscribes to the view
 * model's publish streams before it requests countries. The countries response builds the country
 * picker and selects the first entry, which in turn builds the state picker. Every field watcher
 * and picker callback re-evaluates isMenuItemEnabled, so the Done item follows how complete the
 * form is. Done runs isPageValid and, if it passes, sends a CreditCardModel; the add-card observer
 * closes the screen with RESULT_OK on success or shows the server's message on failure.
 */
package com.bridabex.goservice.ui.addCreditCard

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import androidx.lifecycle.ViewModelProvider
import com.jakewharton.rxbinding2.view.RxView
import com.bridabex.goservice.BaseActivity
import com.bridabex.goservice.R
import com.bridabex.goservice.ViewModelFactory
import com.bridabex.goservice.data.model.BillingAddress
import com.bridabex.goservice.data.model.CardInfo
import com.bridabex.goservice.data.model.CreditCardModel
import com.bridabex.goservice.data.response.CardsItem
import com.bridabex.goservice.data.response.CountriesResponse
import com.bridabex.goservice.data.response.StatesItem
import com.bridabex.goservice.data.response.SuccessResponse
import com.bridabex.goservice.ui.uiComponents.CountryListDialog
import com.bridabex.goservice.ui.uiComponents.SearchableListDialogCallback
import com.bridabex.goservice.ui.uiComponents.StateListDialog
import com.bridabex.goservice.utils.PhoneNumberTextWatcher
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.appear
import com.bridabex.goservice.utils.dismissDialog
import com.bridabex.goservice.utils.getErrorMessageFromThrowable
import com.bridabex.goservice.utils.getString
import com.bridabex.goservice.utils.isNullOrBlank
import com.bridabex.goservice.utils.onTextChanged
import com.bridabex.goservice.utils.showAlertMessage
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_add_credit_card.*
import kotlinx.android.synthetic.main.toolbar_custom_with_cancel_menu.*
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Acts as its own SearchableListDialogCallback, so country picks arrive in onItemSelected; state
 * picks go through a separate anonymous callback built in setupStateDialog.
 */
class AddCreditCardActivity : BaseActivity(), SearchableListDialogCallback {

    private lateinit var viewModel: AddCreditCardViewModel
    /**
     * Both selections must be non-null before isMenuItemEnabled lets Done be tapped.
     */
    private var selectedCountry: CountriesResponse? = null
    private var selectedState: StatesItem? = null
    private lateinit var countriesList: List<CountriesResponse>
    /**
     * Replaced with the selected country's states each time the country changes.
     */
    private lateinit var statesList: ArrayList<StatesItem>
    private lateinit var stateListDialog: StateListDialog
    /**
     * Read from the "change_card" extra, false when absent, and passed as the first
     * CreditCardModel argument.
     */
    private var changeCard = false
    private var doneMenuItem: MenuItem? = null
    /**
     * True while afterTextChanged inserts spaces, because each insert fires the same watcher again
     * and would otherwise re-enter the grouping loop.
     */
    private var lock = false
    /**
     * Holds the index, as a string, of the last brand pattern that matched, or "" until one
     * matches.
     */
    private var cardType = ""
    private var cardInfo : CardsItem?= null

    /**
     * Index-aligned with listOfPattern: pattern i shows imageArray[i] as the card number's end
     * icon.
     */
    var imageArray: Array<Int> = arrayOf(
        R.drawable.visa,
        R.drawable.mastercard,
        R.drawable.discover,
        R.drawable.americanexpress
    )

    /**
     * Builds a new list on every call. Each pattern is anchored with ^ and $, so Regex.matches
     * needs the whole tested string to fit, e.g. "42" fits index 0 and shows R.drawable.visa, and
     * "53" fits index 1. The patterns start with different digits, so at most one can match a
     * given string.
     */
    fun listOfPattern(): ArrayList<String> {
        val patterns : ArrayList<String> = ArrayList()
        patterns.add("^4[0-9]\$")
        patterns.add("^5[1-5]\$")
        patterns.add("^6(?:011|5[0-9]{2})\$")
        patterns.add("^3[47]\$")

        return patterns
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setChildActivity(this)
        setContentView(R.layout.activity_add_credit_card, true, true, R.layout.toolbar_custom_with_cancel_menu, false)

        // Falls back to an empty title when no store is chosen.
        toolbar_title.text = StoreListSingleton.chosenStoreSingleton?.storeKey?.toUpperCase() ?: ""

        // throttleFirst drops repeated taps within SHORT_THROTTLE_DURATION milliseconds, so one
        // burst of taps calls goHome once.
        compositeDisposable.add(RxView.clicks(toolbar_image).map { Unit }.throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS).subscribe { goHome() })
        compositeDisposable.add(RxView.clicks(toolbar_title).map { Unit }.throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS).subscribe { goHome() })

        if (intent.hasExtra("change_card"))
            changeCard = intent.getBooleanExtra("change_card", false)

        // ViewModelProvider scopes the view model to this activity, so it outlives configuration
        // changes.
        viewModel = ViewModelProvider(this, ViewModelFactory(application)).get(AddCreditCardViewModel::class.java)

        compositeDisposable.add(RxView.clicks(cancel_button).map { Unit }.throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS).subscribe { onBackPressed() })

        setupTextWatcher()

        // Subscribing before viewModel.getCountries() below ensures the countries stream already
        // has a subscriber when the response is emitted.
        setupObservables()

        ZYLog.log("Get Countries Service Called")
        viewModel.getCountries()

        // doneMenuItem is only set in onCreateOptionsMenu, which computes the same value again.
        doneMenuItem?.isEnabled = isMenuItemEnabled()
    }

    private fun setupObservables() {
        compositeDisposable.add(
            viewModel.publishAddCreditCard
                .subscribe {
                    // Each emission is itself an Observable; the work is subscribed on a new
                    // thread and delivered on the main thread, so the observer can touch views.
                    it.subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(getAddCreditCardObserver())
                }
        )

        compositeDisposable.add(
            viewModel.publishCountries
                .subscribe {
                    it.subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(getCountriesObserver())
                }
        )

    }

    private fun getAddCreditCardObserver(): DisposableObserver<SuccessResponse> {

        val disposableObserver = object : DisposableObserver<SuccessResponse>() {
            override fun onComplete() {
                ZYLog.log("Add Credit Card Service Success")
            }

            override fun onNext(responseObject: SuccessResponse) {
                // Closes the progress dialog that addCreditCard showed before sending the request.
                pDialog.dismissDialog()

                alertDialog.showAlertMessage(getString(R.string.card_added_successfully), "", getString(R.string.ok)) {
                    // Tells the calling screen a card was saved before this one closes.
                    setResult(Activity.RESULT_OK, null)
                    finish()
                }
            }

            override fun onError(e: Throwable) {
                ZYLog.log("Add Credit Card Service Error")

                pDialog.dismissDialog()

                var errorMessage = getString(R.string.something_went_wrong)

                // The message is chosen in order of precedence: the generic text, then the
                // converted error's description, then the first validation message when that list
                // is non-empty.
                appErrorConverter.convert(e)?.let { errorResponse ->
                    errorMessage = errorResponse.description

                    errorResponse.validation?.let { validation ->
                        if (validation.isNotEmpty())
                            errorMessage = validation[0].errorMessage

                    }
                }

                alertDialog.showAlertMessage(errorMessage, getString(R.string.error), getString(R.string.ok)) {}
            }
        }

        compositeDisposable.add(disposableObserver)

        return disposableObserver
    }


    private fun getCountriesObserver(): DisposableObserver<List<CountriesResponse>> {

        val disposableObserver = object : DisposableObserver<List<CountriesResponse>>() {
            override fun onComplete() {
                ZYLog.log("Get Countries Service Success")

                // The content view is shown only once the stream completes, not on each onNext.
                loadingWrapper.showContentView()
            }

            override fun onNext(countries: List<CountriesResponse>) {

                countriesList = countries

                setupCountriesDialog()
            }

            override fun onError(e: Throwable) {
                ZYLog.log("Get Countries Service Error")

                // Replaces the loading view with the error text and a retry action that shows
                // loading again and re-requests countries through the same subscription path.
                loadingWrapper.loadingView.set(false, getErrorMessageFromThrowable(appErrorConverter, e), View.OnClickListener {
                    loadingWrapper.showLoadingView()
                    viewModel.getCountries()
                })
            }
        }

        compositeDisposable.add(disposableObserver)

        return disposableObserver
    }

    fun setupCountriesDialog() {
        val countryDialog = CountryListDialog(activity, countriesList, this)
        countryDialog.setReference(countryDialog)
        // Tapping the country row opens the picker; the isShowing check prevents stacking a second
        // show on an open dialog.
        RxView.clicks(country_container).map { Unit }.throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS).subscribe {
            if (!countryDialog.isShowing) {
                countryDialog.reinstateTextWatcher()
                countryDialog.show()
            }
        }

        // Selects the first country, which also builds the state picker; an empty list leaves no
        // country, so Done stays disabled.
        if (countriesList.isNotEmpty()) onItemSelected(countriesList[0].id)
    }

    private fun setupTextWatcher(){

        number_text.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, p1: Int, p2: Int, p3: Int) {
                val cardNumber =  s.toString()
                // The brand is guessed from the first two characters only, e.g. typing "37"
                // selects index 3 and R.drawable.americanexpress.
                if (cardNumber.length >= 2){
                    var count = 0
                    while(count <listOfPattern().size){

                        val cardPattern = listOfPattern()[count].toRegex()

                        if (cardPattern.matches(cardNumber.substring(0,2))) {
                            number_text.setCompoundDrawablesWithIntrinsicBounds(0, 0, imageArray[count], 0)
                            cardType = count.toString()
                        }
                        count +=1
                    }
                }
            }
            
            override fun beforeTextChanged(s: CharSequence, pos: Int, p2: Int, p3: Int) {
            }

            override fun afterTextChanged(editable: Editable) {
                // Here the whole field text is tested, so a pattern matches only when the text is
                // exactly that prefix.
                if(!number_text.text.toString().equals("",ignoreCase = true)){
                    var count = 0
                    while(count <listOfPattern().size){
                        val cardPattern = listOfPattern()[count].toRegex()

                        if (cardPattern.matches(number_text.text.toString())) {
                            number_text.setCompoundDrawablesWithIntrinsicBounds(0, 0, imageArray[count], 0)
                            cardType = count.toString()
                        }
                        count +=1
                    }
                }else{
                    // An empty field removes the brand icon.
                    number_text.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)
                }

                // Past 16 characters the text already holds its groups, e.g. 16 digits plus 3
                // spaces is 19 characters, so no more spaces are inserted.
                if (lock || editable.length > 16) {
                    return
                }

                // Separate the card number into groups of four digits
                lock = true
                // Steps through positions 4, 9, 14, inserting a space where one is missing.
                // Example: "12345678" gets a space at 4 and becomes "1234 5678"; then i becomes 9,
                // which is not below the new length 9, so the loop stops.
                var i = 4
                while (i < editable.length) {
                    if (editable.toString()[i].equals(' ', ignoreCase = true)) {
                        i += 5
                        continue
                    }

                    editable.insert(i, " ")
                    i += 5
                }

                lock = false
            }
        })


        // Each field watcher resets the text color to black, undoing the red set by isPageValid,
        // and re-evaluates the Done item.
        onTextChanged(expiration_year_text) {
            expiration_year_text.setTextColor(AppCompatResources.getColorStateList(activity, R.color.black))
            doneMenuItem?.isEnabled = isMenuItemEnabled()
        }

        onTextChanged(email_text) {
            email_text.setTextColor(AppCompatResources.getColorStateList(activity, R.color.black))
            doneMenuItem?.isEnabled = isMenuItemEnabled()
        }

        onTextChanged(zip_text) {
            zip_text.setTextColor(AppCompatResources.getColorStateList(activity, R.color.black))
            doneMenuItem?.isEnabled = isMenuItemEnabled()
        }

        onTextChanged(name_text) {
            name_text.setTextColor(AppCompatResources.getColorStateList(activity, R.color.black))
            doneMenuItem?.isEnabled = isMenuItemEnabled()
        }

        onTextChanged(cvc_text) {
            cvc_text.setTextColor(AppCompatResources.getColorStateList(activity, R.color.black))
            doneMenuItem?.isEnabled = isMenuItemEnabled()
        }

        onTextChanged(street_text) {
            street_text.setTextColor(AppCompatResources.getColorStateList(activity, R.color.black))
            doneMenuItem?.isEnabled = isMenuItemEnabled()
        }

        onTextChanged(city_text) {
            city_text.setTextColor(AppCompatResources.getColorStateList(activity, R.color.black))
            doneMenuItem?.isEnabled = isMenuItemEnabled()
        }

        // Phone formatting is delegated to PhoneNumberTextWatcher, so the displayed phone text may
        // differ from what was typed.
        phone_text.addTextChangedListener(PhoneNumberTextWatcher(phone_text))

        expiration_month_text.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, p1: Int, p2: Int, p3: Int) {
                expiration_month_text.setTextColor(AppCompatResources.getColorStateList(activity, R.color.black))
                doneMenuItem?.isEnabled = isMenuItemEnabled()
            }

            override fun afterTextChanged(editable: Editable?) {
                // Moves focus to the year field as soon as two month characters are entered.
                if(editable != null && editable.length == 2) {
                    expiration_year_text.requestFocus()
                }
            }
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        })
    }

    override fun onItemSelected(selectedId: Int) {
        // first throws if no country has this id, so the id must come from countriesList.
        selectedCountry = countriesList.first { it.id == selectedId }

        country.text = selectedCountry!!.name
        // A state picked for the country chosen before does not belong to this one.
        selectedState = null
        state.text = ""
        doneMenuItem?.isEnabled = isMenuItemEnabled()

        setupStateDialog()
    }

    private fun setupStateDialog() {
        // Rebuilt for every country change so the picker lists only that country's states.
        statesList = selectedCountry!!.states

        stateListDialog = StateListDialog(activity, statesList, object : SearchableListDialogCallback {
            override fun onItemSelected(selectedId: Int) {
                val selectedState = statesList.first { it.id == selectedId }
                // An id of -1 leaves no state selected, which keeps Done disabled, while the label
                // still shows the matched item's name.
                if (selectedId == -1)
                    this@AddCreditCardActivity.selectedState = null
                else
                    this@AddCreditCardActivity.selectedState = selectedState

                state.text = selectedState.name

                doneMenuItem?.isEnabled = isMenuItemEnabled()
            }
        })
        stateListDialog.setReference(stateListDialog)

        // The click subscription reads the stateListDialog field on each tap, so it always opens
        // the picker for the current country.
        compositeDisposable.add(RxView.clicks(state_container).map { Unit }.throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS).subscribe {
            if (!stateListDialog.isShowing) {
                stateListDialog.reinstateTextWatcher()
                stateListDialog.show()
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.done_menu, menu)

        // Kept so the field watchers and picker callbacks can toggle the item's enabled state
        // later.
        doneMenuItem = menu.findItem(R.id.action_done)

        doneMenuItem?.isEnabled = isMenuItemEnabled()

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_done -> {
                addCreditCard()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun addCreditCard() {
        hideKeyboard()

        // Sends nothing when validation fails; isPageValid has already shown the alert and marked
        // the bad fields.
        if (isPageValid()) {
            pDialog.appear(getString(R.string.saving_))

            ZYLog.log("Add Credit Card Service Called")

            // Spaces added by the grouping watcher are removed, so "4111 1111" is sent as
            // "41111111"; selectedCountry and selectedState supply names, not ids.
            viewModel.addCreditCard(StoreListSingleton.getStoreNumber(), StoreListSingleton.getSatelliteNumber(),
                    CreditCardModel(changeCard, BillingAddress(selectedCountry?.name, city_text.getString(), street_text.getString(),
                            phone_text.getString(), selectedState?.name, email_text.getString(), zip_text.getString()),
                            CardInfo(cvc_text.getString(), number_text.getString().replace(" ",""), name_text.getString(),
                                    expiration_month_text.getString(), expiration_year_text.getString())))
        }
    }

    /**
     * Done is enabled only when all ten text fields are non-blank according to the isNullOrBlank
     * helper and both a country and a state are selected.
     */
    private fun isMenuItemEnabled(): Boolean {

        if (number_text.isNullOrBlank())
            return false

        if (expiration_month_text.isNullOrBlank())
            return false

        if (expiration_year_text.isNullOrBlank())
            return false

        if (name_text.isNullOrBlank())
            return false

        if (cvc_text.isNullOrBlank())
            return false

        if (street_text.isNullOrBlank())
            return false

        if (city_text.isNullOrBlank())
            return false

        if (zip_text.isNullOrBlank())
            return false

        if (phone_text.isNullOrBlank())
            return false

        if (email_text.isNullOrBlank())
            return false

        if (selectedCountry == null)
            return false

        if (selectedState == null)
            return false

        return true
    }

    /**
     * Every check runs even after one fails, so all invalid fields turn red together, and the
     * result is false if any check failed.
     */
    private fun isPageValid(): Boolean {
        var pageValid = true

        if (!Patterns.EMAIL_ADDRESS.matcher(email_text.text).matches()) {
            alertDialog.showAlertMessage(getString(R.string.please_fix_highlighted_errors),
                    getString(R.string.error), getString(R.string.ok)) { email_text.requestFocus() }

            email_text.setTextColor(AppCompatResources.getColorStateList(this, R.color.app_red))

            pageValid = false
        }

        // Compares the length of the displayed text, including any characters the phone watcher
        // adds, not just the digit count.
        if (phone_text.text.length < 13) {
            alertDialog.showAlertMessage(getString(R.string.please_fix_highlighted_errors),
                    getString(R.string.error), getString(R.string.ok)) { phone_text.requestFocus() }

            phone_text.setTextColor(AppCompatResources.getColorStateList(this, R.color.app_red))

            pageValid = false
        }

        // toInt parses the month text, so "07" becomes 7, which passes the 1 to 12 range check.
        val month = expiration_month_text.getString().toInt()

        if (month < 1 || month > 12) {
            alertDialog.showAlertMessage(getString(R.string.please_fix_highlighted_errors),
                    getString(R.string.error), getString(R.string.ok)) { expiration_month_text.requestFocus() }

            expiration_month_text.setTextColor(AppCompatResources.getColorStateList(this, R.color.app_red))

            pageValid = false
        }

        // The year field holds only the last two digits
        val year = 2000 + expiration_year_text.getString().toInt()

        // With "24" in the year field, year is 2024, so that card is rejected from 2025 onwards;
        // only the year is compared here.
        if (year < Calendar.getInstance().get(Calendar.YEAR)) {
            alertDialog.showAlertMessage(getString(R.string.please_fix_highlighted_errors),
                    getString(R.string.error), getString(R.string.ok)) { expiration_year_text.requestFocus() }

            expiration_year_text.setTextColor(AppCompatResources.getColorStateList(this, R.color.app_red))

            pageValid = false
        }

        return pageValid
    }
}
