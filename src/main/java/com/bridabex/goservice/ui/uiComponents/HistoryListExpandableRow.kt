/*
 * Binds one work-order history entry to a row built from an inflated layout: a title coloured by
 * status, a date, an author, an optional payment message and note, and a collapsible details
 * section. populateRow is the entry point. It fills the header first, then either wires up the
 * collapsible section or hides it, depending on whether the entry has details. The expanded state
 * lives on the response object's isExpanded flag, not in the view. toggleExpansion writes that
 * flag, and setupExpandableRow reads it back, so a row populated again with the same object
 * reopens as it was left.
 */
package com.bridabex.goservice.ui.uiComponents

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.jakewharton.rxbinding2.view.clicks
import com.bridabex.goservice.R
import com.bridabex.goservice.data.response.WorkOrderHistoryResponse
import com.bridabex.goservice.utils.DateHelper
import com.bridabex.goservice.utils.StatusColorUtils
import com.bridabex.goservice.utils.formatDoubleToFormattedDecimal
import com.bridabex.goservice.utils.getDoubleValue
import com.bridabex.goservice.utils.longAtDateFormatter
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION
import kotlinx.android.synthetic.main.view_history_expandable_row.view.*
import java.util.concurrent.TimeUnit

class HistoryListExpandableRow @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    LinearLayout(context, attrs, defStyleAttr) {
    init {
        // attachToRoot is true, so the layout's children become children of this LinearLayout, and
        // the synthetic view references used below resolve against it.
        LayoutInflater.from(context).inflate(R.layout.view_history_expandable_row, this, true)
    }

    /**
     * Each visibility and caps setting is written in both branches, so nothing from an earlier
     * bind of this view survives a new call.
     */
    fun populateRow(workOrderHistoryModel: WorkOrderHistoryResponse) {
        // Only a statusId of exactly -1 shows the title in capitals; every other value, including
        // null, turns capitals off.
        if (workOrderHistoryModel.statusId != null && workOrderHistoryModel.statusId == -1) {
            row_title.isAllCaps = true
        } else {
            row_title.isAllCaps = false
        }

        // A null, empty or whitespace-only message hides the view with GONE, so it takes no space
        // in the row.
        if (workOrderHistoryModel.paymentMessage.isNullOrBlank()) {
            row_payment_text.visibility = View.GONE
        } else {
            row_payment_text.visibility = View.VISIBLE
            row_payment_text.text = workOrderHistoryModel.paymentMessage
        }

        row_title.text = workOrderHistoryModel.statusDisplayName
        row_title.setTextColor(
            ContextCompat.getColor(
                context,
                StatusColorUtils.getStatusColor(workOrderHistoryModel.statusId!!)
            )
        )
        // If the ISO 8601 string cannot be turned into a date and the helper returns null, the
        // date shows as an empty string.
        row_date.text =
            DateHelper.dateFromISO8601String(workOrderHistoryModel.insertedDate)?.let { longAtDateFormatter.format(it) } ?: ""
        row_author.text = workOrderHistoryModel.insertedBy

        if (workOrderHistoryModel.actionNote.isNullOrBlank()) {
            row_content_text.visibility = View.GONE
        } else {
            row_content_text.text = workOrderHistoryModel.actionNote
            row_content_text.visibility = View.VISIBLE
        }

        // Whether details is present is the only thing that decides if the row can expand.
        if (workOrderHistoryModel.details != null) {
            setupExpandableRow(workOrderHistoryModel)
        } else {
            hideExpandableRow()
        }

    }

    /**
     * Clearing the click listener stops the header from toggling. INVISIBLE keeps the arrow's
     * space, and the section is both hidden and marked collapsed.
     */
    private fun hideExpandableRow() {
        top_content_container.setOnClickListener(null)
        expandable_arrow.visibility = View.INVISIBLE
        expandable_layout_container.visibility = View.GONE
        expandable_layout_container.setExpanded(false)
        top_content_container.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent))
    }

    /**
     * Picks one of three exclusive detail layouts in order: a non-null diagnosticFee wins, then a
     * non-blank timeBetweenActions, then the cost breakdown. For example, details with
     * diagnosticFee 50.0 and laborCost 20.0 show only the fee.
     */
    private fun setupExpandableRow(workOrderHistoryModel: WorkOrderHistoryResponse) {
        // throttleFirst lets the first click through and drops any later clicks within
        // SHORT_THROTTLE_DURATION milliseconds, so a quick double tap toggles only once.
        top_content_container.clicks()
            .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS).subscribe {
                toggleExpansion(workOrderHistoryModel)
            }
        expandable_arrow.visibility = View.VISIBLE
        expandable_arrow.setImageResource(R.drawable.ic_collapse)
        // The section is forced to collapsed here, so the saved-state check at the end only ever
        // calls toggleExpansion to expand it.
        expandable_layout_container.setExpanded(false)
        top_content_container.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent))

        val expandableRowDetails = workOrderHistoryModel.details!!

        expandableRowDetails.let {
            if (it.diagnosticFee != null) {
                // The currency string is joined directly to the formatted number, with no
                // separator added.
                diagnostic_fee.text =
                    it.diagnosticCurrency + formatDoubleToFormattedDecimal(it.diagnosticFee)
                diagnostic_fee.visibility = View.VISIBLE
                textView1.visibility = View.VISIBLE
                textView2.visibility = View.GONE
                textView3.visibility = View.GONE
                textView4.visibility = View.GONE
                textView5.visibility = View.GONE
                textView6.visibility = View.GONE
                textView7.visibility = View.GONE
                labor_cost.visibility = View.GONE
                parts_cost.visibility = View.GONE
                travel_cost.visibility = View.GONE
                taxes_container.visibility = View.GONE
                total_container.visibility = View.GONE
                time_between_actions.visibility = View.GONE
                total.visibility = View.GONE
                total_time_container.visibility = View.GONE
                taxes_container.visibility = View.GONE
                total_container.visibility = View.GONE
                parts_container.visibility = View.GONE
            } else {
                // A blank or null value falls through to the cost breakdown.
                if (!it.timeBetweenActions.isNullOrBlank()) {
                    textView6.visibility = View.VISIBLE
                    time_between_actions.visibility = View.VISIBLE
                    total_time_container.visibility = View.VISIBLE
                    time_between_actions.text = it.timeBetweenActions
                    diagnostic_fee.visibility = View.GONE
                    textView1.visibility = View.GONE
                    textView2.visibility = View.GONE
                    textView3.visibility = View.GONE
                    textView4.visibility = View.GONE
                    textView5.visibility = View.GONE
                    textView7.visibility = View.GONE
                    labor_cost.visibility = View.GONE
                    parts_cost.visibility = View.GONE
                    travel_cost.visibility = View.GONE
                    total.visibility = View.GONE
                    taxes_container.visibility = View.GONE
                    total_container.visibility = View.GONE
                    parts_container.visibility = View.GONE
                } else {
                    // A reused row first drops the costs and parts of the entry it showed before.
                    listOf(textView2, labor_cost, textView3, parts_cost, textView4, travel_cost, textView5, total, total_container,
                        textView7, taxes, taxes_container).forEach { v -> v.visibility = View.GONE }
                    // Part rows are appended one by one below, so without this clear they would
                    // pile up on top of the rows from the previous entry.
                    parts_container.removeAllViews()
                    // Each cost shows its label and value together only when it is non-null, and
                    // each is prefixed with quoteCurrency rather than diagnosticCurrency.
                    if (it.laborCost != null) {
                        textView2.visibility = View.VISIBLE
                        labor_cost.visibility = View.VISIBLE
                        labor_cost.text =
                            it.quoteCurrency + formatDoubleToFormattedDecimal(it.laborCost)
                    }
                    if (it.partsCost != null) {
                        textView3.visibility = View.VISIBLE
                        parts_cost.visibility = View.VISIBLE
                        parts_cost.text =
                            it.quoteCurrency + formatDoubleToFormattedDecimal(it.partsCost)
                    }
                    if (it.travelCost != null) {
                        textView4.visibility = View.VISIBLE
                        travel_cost.visibility = View.VISIBLE
                        travel_cost.text =
                            it.quoteCurrency + formatDoubleToFormattedDecimal(it.travelCost)
                    }
                    // Total and taxes also reveal their container views, which the reset above
                    // left GONE.
                    if (it.totalCost != null) {
                        textView5.visibility = View.VISIBLE
                        total.visibility = View.VISIBLE
                        total_container.visibility = View.VISIBLE
                        total.text =
                            it.quoteCurrency + formatDoubleToFormattedDecimal(it.totalCost)
                    }
                    if (it.taxes != null) {
                        textView7.visibility = View.VISIBLE
                        taxes.visibility = View.VISIBLE
                        taxes_container.visibility = View.VISIBLE
                        taxes.text =
                            it.quoteCurrency + formatDoubleToFormattedDecimal(it.taxes)
                    }
                    if (it.workOrderAdditionalQuotes != null) {
                        parts_container.visibility = View.VISIBLE
                        // Each quote gets its own inflated row. With a null parent, the row's root
                        // layout_ attributes are not applied before addView.
                        for (partsQuote in it.workOrderAdditionalQuotes) {
                            val partsDisplayRow = LayoutInflater.from(context)
                                .inflate(R.layout.parts_display_row, null, false)
                            partsDisplayRow.findViewById<TextView>(R.id.part_name).text =
                                partsQuote.name
                            if (partsQuote.price != null) {
                                partsDisplayRow.findViewById<TextView>(R.id.part_price).text =
                                    formatDoubleToFormattedDecimal(
                                        partsQuote.price!!.toDouble().toString().getDoubleValue()
                                    )
                            } else {
                                // A missing price is written back onto the quote object as 0.0, so
                                // the row shows zero and the object keeps that value afterwards.
                                partsQuote.price = 0.0
                                partsDisplayRow.findViewById<TextView>(R.id.part_price).text =
                                    formatDoubleToFormattedDecimal(
                                        partsQuote.price.toString().getDoubleValue()
                                    )
                            }
                            parts_container.addView(partsDisplayRow)
                        }
                        // A non-null but empty quote list still makes the parts container visible,
                        // just with no rows in it.
                        parts_container.visibility = View.VISIBLE
                    } else {
                        parts_container.visibility = View.GONE
                    }

                    // Hides the fee and time views that belong to the other two detail layouts.
                    textView1.visibility = View.GONE
                    textView6.visibility = View.GONE
                    time_between_actions.visibility = View.GONE
                    diagnostic_fee.visibility = View.GONE
                    total_time_container.visibility = View.GONE
                }
            }
        }

        // Replays the saved state. Because the section was just reset to collapsed, this call
        // expands it.
        if (workOrderHistoryModel.isExpanded) {
            toggleExpansion(workOrderHistoryModel)
        }

    }

    /**
     * Branches on the container's own isExpanded state, not on the model flag. It then flips the
     * section, the header tint and the arrow icon, and mirrors the result into the model so the
     * next populateRow can restore it. ic_collapse is the icon shown while collapsed and ic_expand
     * the one shown while expanded.
     */
    private fun toggleExpansion(workOrderHistoryModel: WorkOrderHistoryResponse) {
        if (expandable_layout_container.isExpanded) {
            expandable_layout_container.collapse()
            top_content_container.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent))
            expandable_arrow.setImageResource(R.drawable.ic_collapse)
            workOrderHistoryModel.isExpanded = false
        } else {
            expandable_layout_container.expand()
            // The tinted background appears only while the section is open; every other path in
            // this class resets it to transparent.
            top_content_container.setBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.alpha_history_bg_color
                )
            )
            expandable_arrow.setImageResource(R.drawable.ic_expand)
            workOrderHistoryModel.isExpanded = true
        }
    }

}
