package com.bridabex.goservice.ui.createWorkOrder

/**
 * Gives an attachment's click listener the payment details consumer whose screen shows it.
 */
internal class AttachmentsObserver(val consumer: PaymentDetailsConsumer)
