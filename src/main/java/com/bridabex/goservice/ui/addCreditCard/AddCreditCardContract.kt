/*
 * Declares the two view model actions for the credit card screen: loading countries and submitting
 * a card.
 */
package com.bridabex.goservice.ui.addCreditCard

import com.bridabex.goservice.data.model.CreditCardModel

interface AddCreditCardContract {
    interface ViewModel {
        fun getCountries()
        fun addCreditCard(
            storeNumber:String,
            satelliteNumber:String,
            creditCardModel: CreditCardModel)
    }
}
