/*
 * Turns credit card screen requests into repository calls and passes each resulting Observable to
 * observers through a subject instead of returning it. Whoever subscribes to the matching subject
 * receives the Observable and must subscribe to it to get the data. PublishSubjects deliver
 * nothing to late subscribers, so the view has to subscribe before it triggers a call.
 */
package com.bridabex.goservice.ui.addCreditCard

import androidx.lifecycle.ViewModel

import com.bridabex.goservice.data.model.CreditCardModel
import com.bridabex.goservice.data.network.AppRepository
import com.bridabex.goservice.data.response.CountriesResponse
import com.bridabex.goservice.data.response.SuccessResponse

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class AddCreditCardViewModel constructor(
    private val appRepository: AppRepository
) : ViewModel(), AddCreditCardContract.ViewModel {

    /**
     * Each getCountries call emits a new Observable here, not the country list itself.
     */
    val publishCountries: PublishSubject<Observable<List<CountriesResponse>>> =
        PublishSubject.create()

    val publishAddCreditCard: PublishSubject<Observable<SuccessResponse>> =
        PublishSubject.create()

    override fun getCountries() {
        publishCountries.onNext(
            appRepository.getCountries()
        )
    }

    override fun addCreditCard(
        storeNumber: String,
        satelliteNumber: String,
        creditCardModel: CreditCardModel
    ) {
        publishAddCreditCard.onNext(
            appRepository.addCreditCard(
                storeNumber,
                satelliteNumber,
                creditCardModel
            )
        )
    }
}
