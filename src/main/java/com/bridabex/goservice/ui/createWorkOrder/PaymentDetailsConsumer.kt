/*
 * Subscribes to a payment details request and fills the create-work-order screen from the
 * response. The request runs on a new thread and results arrive on the main thread, because every
 * callback touches views of the owning activity. The subscription and each click handler it sets
 * up go into the activity's compositeDisposable, so they are released with the activity's other
 * subscriptions. A response decides three things in order: which card panel is shown, whether the
 * form is filled from an existing work order under review, and whether both payment panels are
 * hidden. The response also writes shared activity state: cardInfo, the selected complaint type
 * fields and attachmentUris. On failure, the loading view shows an error with a retry action that
 * requests the payment details again.
 */
package com.bridabex.goservice.ui.createWorkOrder

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.bridabex.goservice.R
import com.bridabex.goservice.data.response.PaymentDetailsResponse
import com.bridabex.goservice.ui.addCreditCard.AddCreditCardActivity
import com.bridabex.goservice.ui.uiComponents.LoggedButton
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.UserUtils
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.getErrorMessageFromThrowable
import com.bridabex.goservice.utils.getFacilityType
import com.bridabex.goservice.utils.loadUri
import com.bridabex.goservice.utils.showAlertMessage
import com.bridabex.goservice.utils.preferredServiceDateFormatter
import com.bridabex.goservice.utils.reviewWorkOrderDateFormatter
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION
import com.bridabex.goservice.widget.BrandSwitch

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

/**
 * Subscribes to the Payment Details request
 * and fills in the screen with the result
 */
internal class PaymentDetailsConsumer(val activity: CreateWorkOrderActivity) :
    Consumer<Observable<PaymentDetailsResponse>> {
    /**
     * The observable is passed in rather than built here, so the caller decides which request
     * runs. This method only subscribes to it and registers the resulting disposable with the
     * activity.
     */
    override fun accept(objectObservable: Observable<PaymentDetailsResponse>) {
        activity.compositeDisposable.add(objectObservable
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : DisposableObserver<PaymentDetailsResponse>() {
                // Only logs. All screen updates happen in onNext.
                override fun onComplete() {
                    ZYLog.log("Get Payment Details Service Success")
                }

                override fun onNext(resp: PaymentDetailsResponse) {
                    with(activity) {
                        // When success is false, the whole card section is skipped. The review and
                        // approval sections below still run, and the content view is still shown.
                        if (resp.success) {

                            // Set UI listeners for Payment
                            resp.paymentResult?.cards?.let { cards ->
                                if (cards.isNotEmpty()) {
                                    // At least one saved card: show the card panel and hide the
                                    // add-card panel. If paymentResult or cards is null, neither
                                    // branch runs and both panels keep their current visibility.
                                    findViewById<LinearLayout>(R.id.add_credit_card_container).visibility =
                                        View.GONE
                                    findViewById<RelativeLayout>(R.id.credit_card_container).visibility =
                                        View.VISIBLE
                                    // Only users for whom canEditSettings is true get a visible
                                    // change button. Clicks are throttled with
                                    // SHORT_THROTTLE_DURATION, so a quick double tap opens the
                                    // card screen once.
                                    if (UserUtils.canEditSettings(prefs)) {
                                        findViewById<LoggedButton>(R.id.change_button).run {
                                            visibility = View.VISIBLE
                                            compositeDisposable.add(
                                                RxView.clicks(this)
                                                    .map(VoidToUnit)
                                                    .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                                                    .subscribe(object : Consumer<Unit> {
                                                        override fun accept(unit: Unit) {
                                                            val intent = Intent(
                                                                activity,
                                                                AddCreditCardActivity::class.java
                                                            )
                                                            // The change_card extra set to true tells
                                                            // AddCreditCardActivity this is a replacement. The
                                                            // add-card path below starts the same activity
                                                            // without this extra, also with request code 0.
                                                            intent.putExtra("change_card", true)
                                                            startActivityForResult(intent, 0)
                                                        }
                                                    })
                                            )
                                        }
                                    } else {
                                        findViewById<LoggedButton>(R.id.change_button).run {
                                            visibility = View.GONE
                                        }
                                    }
                                    // Only the first card is shown. A null first element or null
                                    // cardInfo sets activity.cardInfo to null and leaves the card
                                    // text views untouched.
                                    val cardInfo = cards[0]?.cardInfo
                                    this@PaymentDetailsConsumer.activity.cardInfo = cardInfo
                                    cardInfo?.let {
                                        // The number text joins type and last digits. For example,
                                        // type Visa and lastFourDigits 1234 give "Visa **** 1234".
                                        // The expiration text is "Exp" followed by month, a slash
                                        // and year, exactly as stored.
                                        findViewById<TextView>(R.id.credit_card_number).text =
                                            "${it.type} **** ${it.lastFourDigits}"
                                        findViewById<TextView>(R.id.credit_card_expiration).text =
                                            "Exp${it.expDateMonth}/${it.expDateYear}"
                                        // The icon is loaded only for a non-empty typeIcon, with
                                        // ic_image_not_found_placeholder passed to loadUri.
                                        if (!it.typeIcon.isNullOrEmpty()) {
                                            loadUri(
                                                activity,
                                                it.typeIcon,
                                                findViewById(R.id.credit_card_image),
                                                true,
                                                R.drawable.ic_image_not_found_placeholder
                                            )
                                        }
                                    }
                                } else {
                                    // No saved cards: show the add-card panel. The permission is
                                    // checked at click time instead of hiding the panel. Users who
                                    // cannot edit settings get a permission-denied alert whose
                                    // text fills only_location_owner with the facility type.
                                    findViewById<LinearLayout>(R.id.add_credit_card_container).visibility =
                                        View.VISIBLE
                                    findViewById<RelativeLayout>(R.id.credit_card_container).visibility =
                                        View.GONE
                                    activity.compositeDisposable.add(
                                        RxView.clicks(
                                            findViewById<LinearLayout>(R.id.add_credit_card_container)
                                        )
                                            .map(VoidToUnit)
                                            .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                                            .subscribe(object : Consumer<Unit> {
                                                override fun accept(unit: Unit) {
                                                    if (UserUtils.canEditSettings(prefs)) {
                                                        val intent = Intent(
                                                            activity,
                                                            AddCreditCardActivity::class.java
                                                        )
                                                        startActivityForResult(intent, 0)
                                                    } else {
                                                        showAlertMessage(
                                                            alertDialog,
                                                            String.format(
                                                                getString(R.string.only_location_owner),
                                                                getFacilityType(prefs)
                                                            ),
                                                            getString(R.string.permission_denied),
                                                            getString(R.string.ok)
                                                        )
                                                    }
                                                }
                                            })
                                    )
                                }
                            }

                        }

                        // If Reviewing WO then
                        if (reviewingWO) {
                            findViewById<LinearLayout>(R.id.work_order_number_container).visibility =
                                View.VISIBLE
                            findViewById<TextView>(R.id.work_order_number).text =
                                workOrder.workOrderId.toString()
                            findViewById<TextView>(R.id.complaint_type).text =
                                workOrder.title
                            findViewById<EditText>(R.id.description_text).setText(workOrder.description)
                            findViewById<BrandSwitch>(R.id.is_emergency_switch).isChecked =
                                workOrder.isUrgent

                            // Set Date
                            findViewById<TextView>(R.id.from_date).text =
                                preferredServiceDateFormatter
                                    .format(
                                        reviewWorkOrderDateFormatter
                                            .parse(workOrder.scheduleFrom)
                                    )
                            findViewById<TextView>(R.id.to_date).text =
                                preferredServiceDateFormatter
                                    .format(
                                        reviewWorkOrderDateFormatter
                                            .parse(workOrder.scheduleTo)
                                    )

                            // Set Contact Info
                            findViewById<EditText>(R.id.name_text).setText(workOrder.contactName)
                            findViewById<EditText>(R.id.email_text).setText(workOrder.contactEmail)
                            findViewById<EditText>(R.id.phone_text).setText(workOrder.contactNumber)

                            // Set Complaint Type
                            val complaintType = complaintsList.find {
                                it.complaintTypeId == workOrder.complaintTypeId
                            }

                            complaintType?.let {
                                selectedComplaintTypeId = it.complaintTypeId
                                // The selected name comes from the work order title, not from the
                                // complaint type entry. For custom types, that title is also
                                // copied into customComplaintType.
                                selectedComplaintType = workOrder.title
                                if (it.isCustom) {
                                    customComplaintType = selectedComplaintType
                                }
                            }

                            // A null attachment list leaves the photo section and the add-picture
                            // button as they are. A non-null list, even an empty one, hides the
                            // add-picture button, so photos under review are view-only.
                            workOrder.withWorkOrderAttachments?.let { attachments ->

                                findViewById<LoggedButton>(R.id.add_picture_button).visibility =
                                    View.GONE
                                if (attachments.isEmpty()) {
                                    findViewById<TextView>(R.id.no_attached_photos).visibility =
                                        View.VISIBLE
                                } else {
                                    for (attachment in attachments) {
                                        // Attachments with a null or blank path are skipped
                                        // entirely. They get no view and no entry in
                                        // attachmentUris.
                                        if (!attachment.path.isNullOrBlank()) {
                                            // Each attachment gets its own inflated row with no
                                            // parent. The delete button is hidden, and tapping the
                                            // row opens the path with an ACTION_VIEW intent.
                                            val attachmentView =
                                                layoutInflater.inflate(
                                                    R.layout.attached_image_layout,
                                                    null
                                                )
                                            loadUri(
                                                activity,
                                                attachment.path,
                                                attachmentView.findViewById(R.id.image_view),
                                                true,
                                                R.drawable.ic_image_not_found_placeholder
                                            )
                                            attachmentView.findViewById<ImageButton>(R.id.delete_button).visibility =
                                                View.GONE
                                            // Open the attached image
                                            attachmentView.setOnClickListener {
                                                startActivity(
                                                    Intent(
                                                        Intent.ACTION_VIEW,
                                                        Uri.parse(attachment.path)
                                                    )
                                                )
                                            }
                                            // The parsed path is also appended to the activity's
                                            // attachmentUris list. The row is then added to
                                            // row_content_container in list order.
                                            attachmentUris.add(Uri.parse(attachment.path))
                                            findViewById<LinearLayout>(R.id.row_content_container).addView(
                                                attachmentView
                                            )
                                        }
                                    }
                                }
                            }
                        } else {
                            // Not reviewing: the work order number row stays hidden.
                            findViewById<LinearLayout>(R.id.work_order_number_container).visibility =
                                View.GONE
                        }

                        // Owner must approve the PO: hide the payment options
                        if (ownerMustApprovePO) {
                            // This check runs after the card section, so when the owner must
                            // approve the PO it hides both payment panels, whatever the card
                            // branch chose.
                            findViewById<RelativeLayout>(R.id.credit_card_container).visibility =
                                View.GONE
                            findViewById<LinearLayout>(R.id.add_credit_card_container).visibility =
                                View.GONE
                        }

                        // Reached on every onNext, successful or not, so the loading state always
                        // ends once a response arrives.
                        loadingWrapper.showContentView()
                    }
                }

                // The error text comes from appErrorConverter via getErrorMessageFromThrowable.
                // The loading view is set with false, the message and a retry lambda.
                override fun onError(e: Throwable) {
                    ZYLog.log("Get Payment Details Service Error")
                    with(activity) {
                        val errorMessage = getErrorMessageFromThrowable(
                            appErrorConverter,
                            e
                        )
                        loadingWrapper.loadingView.set(
                            false, errorMessage
                        ) {
                            ZYLog.log("Get Payment Details Service Called")
                            // Retry repeats the same request with the current store and satellite
                            // numbers from StoreListSingleton. The satellite number is passed as
                            // the String that getPaymentDetails declares.
                            viewModel.getPaymentDetails(
                                StoreListSingleton.getStoreNumber(),
                                StoreListSingleton.getSatelliteNumber()
                            )
                        }
                    }
                }
            }))
    }
}
