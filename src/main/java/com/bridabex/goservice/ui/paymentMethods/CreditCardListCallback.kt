package com.bridabex.goservice.ui.paymentMethods

interface CreditCardListCallback {

    /**
     * Executes action on item selected event
     *
     * @param selectedPosition position of the item
     */
    fun onItemSelected(selectedPosition: Int)
}
