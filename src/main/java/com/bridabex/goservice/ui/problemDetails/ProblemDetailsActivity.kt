/*
 * Shows a read-only detail screen for one work order handed over through the launching Intent.
 * onCreate sets up the layout and toolbar, stores the work order, then populateUI copies its
 * fields into the synthetic view references. Toolbar taps become throttled Rx streams held in
 * compositeDisposable, while the urgent icon and each attachment thumbnail use plain click
 * listeners. Tapping a thumbnail opens ImageFullScreenActivity with that attachment as an extra.
 */
package com.bridabex.goservice.ui.problemDetails

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.bridabex.goservice.BaseActivity
import com.bridabex.goservice.R
import com.bridabex.goservice.data.response.WorkOrdersItem
import com.bridabex.goservice.ui.notesAndPictures.ImageFullScreenActivity
import com.bridabex.goservice.utils.DateHelper
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.displayUrgentPopUp
import com.bridabex.goservice.utils.loadUri
import com.bridabex.goservice.utils.longDateFormatter
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION
import kotlinx.android.synthetic.main.activity_problem_details.*
import kotlinx.android.synthetic.main.toolbar_custom.*

import java.util.concurrent.TimeUnit

class ProblemDetailsActivity : BaseActivity() {

    /**
     * Assigned once in onCreate from the Intent extra. Reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var workOrder: WorkOrdersItem

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setChildActivity(this)
        this.setContentView(R.layout.activity_problem_details, false, true, R.layout.toolbar_custom,false)
        setHomeButtonEnabled()
        // populateUI reads workOrder, so this assignment has to come before that call.
        workOrder = intent.getParcelableExtra("work_order_object")
        populateUI()
    }

    private fun populateUI() {
        toolbar_title.text = StoreListSingleton.chosenStoreSingleton?.storeKey?.toUpperCase() ?: ""
        // throttleFirst lets the first click through and drops later clicks within
        // SHORT_THROTTLE_DURATION milliseconds, so a double tap calls goHome only once.
        compositeDisposable.add(
        RxView
            .clicks(toolbar_image)
            .map(VoidToUnit)
            .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
            .subscribe { goHome() })
        // The title gets the same throttled goHome stream as the toolbar image.
        compositeDisposable.add(
        RxView
            .clicks(toolbar_title)
            .map(VoidToUnit)
            .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
            .subscribe { goHome() })
        work_order_number_title.text = workOrder.displayText
        work_order_number.text = "#${workOrder.workOrderId}"
        val openedOn = DateHelper.dateFromISO8601String(workOrder.creationDate)
        // If creationDate does not parse, the date part becomes an empty string instead of "null".
        opened_date.text = String.format(getString(R.string.opened_on_), openedOn?.let { longDateFormatter.format(it) } ?: "")
        wo_title_text.text = workOrder.title
        this.getActivity().loadUri(workOrder.equipmentModelPath, equip_image_view, true)
        // isUrgent is a nullable Boolean, and null counts as not urgent. INVISIBLE still keeps the
        // icon's space in the layout.
        if (workOrder.isUrgent == true) {
            warning_img.visibility = View.VISIBLE
            warning_img.setOnClickListener {
                displayUrgentPopUp(getAlertDialog())
            }
        }
        else{
            warning_img.visibility = View.INVISIBLE
        }
        equip_type_text.text = workOrder.equipmentTypeName ?: ""
        // When both names are null, the text is a single space.
        equip_model_text.text = (workOrder.manufacturerName ?: "") + " " + (workOrder.equipmentModelName ?: "")
        problem_type_text.text = workOrder.complaintTypeName
        problem_description.text = workOrder.description
        // Each end falls back to an empty string on its own, so a missing scheduleTo gives text
        // like "date - ".
        preferred_dates.text = "${DateHelper.dateFromISO8601String(workOrder.scheduleFrom)?.let { longDateFormatter.format(it) } ?: ""} - ${DateHelper.dateFromISO8601String(workOrder.scheduleTo)?.let { longDateFormatter.format(it) } ?: ""}"
        name_text.text = workOrder.contactName
        email_text.text = workOrder.contactEmail
        phone_text.text = workOrder.contactNumber
        // Both a null list and an empty list show the "no attached photos" view instead of the
        // scroll row.
        if (workOrder.withWorkOrderAttachments!=null && !workOrder.withWorkOrderAttachments!!.isEmpty()) {
            // Clearing the container first keeps a repeated call from adding the thumbnails twice.
            row_content_container.removeAllViews()
            horizontal_scroll_view.visibility = View.VISIBLE
            no_attached_photos.visibility = View.GONE
            for( attachment  in workOrder.withWorkOrderAttachments!!) {
                val currentContext = row_content_container.context
                val imageView = ImageView(currentContext)
                // LinearLayout.LayoutParams takes raw pixels, so 155 and the 20 margin are not
                // scaled by screen density.
                val layoutParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(155,155)
                layoutParams.rightMargin = 20
                imageView.layoutParams = layoutParams
                imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                imageView.setBackgroundResource(R.drawable.rounder_corners_bg)
                row_content_container.addView(imageView)
                // With a null or blank path nothing is loaded and only the rounded background
                // shows, but the click listener is still attached below.
                if(attachment.path.isNullOrBlank().not()){
                    this.getActivity().loadUri(attachment.path, imageView, true, R.drawable.ic_image_not_found_placeholder)
                }
                imageView.setOnClickListener {
                    // Each listener captures its own loop attachment, so every thumbnail opens its
                    // own image.
                    val intent = Intent(this.getActivity(), ImageFullScreenActivity::class.java)
                    intent.putExtra("imageObject", attachment)
                    startActivity(intent)
                }
            }
        }else{
            no_attached_photos.visibility = View.VISIBLE
            horizontal_scroll_view.visibility = View.GONE
        }

    }
}
