package com.bridabex.goservice.ui.paymentMethods

interface PaymentMethodsContract {

    interface ViewModel {

        fun getPaymentDetails(storeNumber: String, satelliteNumber: String)

    }

}
