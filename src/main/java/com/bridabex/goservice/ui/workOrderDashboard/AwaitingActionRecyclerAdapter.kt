/*
 * Renders work orders that wait on the user as dashboard rows and turns taps on them into
 * navigation to other screens. The adapter stores the parent's context when it creates a holder,
 * then on every bind hands the holder that context, the preferences and the item. The holder
 * checks three states in order (confirmation, acceptance, review) and sets up only the first that
 * matches: which texts and buttons show, and which activity each button opens. Every click stream
 * is throttled, and a tap on the row itself opens the details screen in every case.
 */
package com.bridabex.goservice.ui.workOrderDashboard

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.bridabex.goservice.R
import com.bridabex.goservice.data.response.WorkOrdersItem
import com.bridabex.goservice.ui.workOrderActions.AddActionActivity
import com.bridabex.goservice.ui.workOrderDetails.WorkOrderDetailsActivity
import com.bridabex.goservice.ui.createWorkOrder.CreateWorkOrderActivity
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.inflate
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION

import kotlinx.android.synthetic.main.row_action_dashboard.view.*

import java.util.concurrent.TimeUnit

class AwaitingActionRecyclerAdapter(
    private val woList: List<WorkOrdersItem>,
    var statusesList: HashMap<Int, String>,
    var prefs: SharedPreferences
) : RecyclerView.Adapter<AwaitingActionRecyclerAdapter.ViewHolder>() {

    /**
     * Stays null until the first holder is created, because it is only set in onCreateViewHolder;
     * the holder code therefore reaches it through safe calls, and a null context skips starting
     * the activity.
     */
    var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        return ViewHolder(parent.inflate(R.layout.row_action_dashboard, false))
    }

    override fun getItemCount(): Int {
        return woList.size
    }

    /**
     * The status lookup uses status!!, so binding an item whose status is null throws a
     * NullPointerException.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.populateHolder(
            woList[position],
            statusesList[woList[position].status!!],
            context,
            prefs
        )
    }


    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val container: ConstraintLayout = itemView.findViewById(R.id.container)

        /**
         * The three checks run in a fixed order, so an item that would match several of them only
         * gets the layout of the first match. If none match, only the number, display and title
         * texts and the row click are set on this bind.
         */
        @SuppressLint("CheckResult", "SetTextI18n")
        fun populateHolder(
            workOrder: WorkOrdersItem,
            status: String?,
            context: Context?,
            prefs: SharedPreferences
        ) {

            itemView.wo_display_text.text = workOrder.displayText
            itemView.wo_number_text.text = "#" + workOrder.workOrderId.toString()
            itemView.title_text.text = workOrder.title

            if (workOrder.isAwaitingConfirmation()) {
                itemView.action_title_text.text =
                    context?.getString(R.string.satisfactory_work_confirmation)
                itemView.acceptButton.text = context?.getString(R.string.satisfactory)
                itemView.declineButton.text = context?.getString(R.string.unsatisfactory)
                itemView.cost.visibility = View.INVISIBLE
                itemView.buttonsContainer.visibility = View.VISIBLE
                itemView.reviewButton.visibility = View.GONE
                fillNoteSection(workOrder)

                // throttleFirst passes the first click and drops any others within
                // SHORT_THROTTLE_DURATION milliseconds. A quick double tap therefore starts
                // AddActionActivity once. Accept sends action_type 2 and decline sends 3, each
                // with the whole work order as an extra.
                RxView.clicks(itemView.acceptButton)
                    .map(VoidToUnit)
                    .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                    .subscribe {
                        val intent = Intent(context, AddActionActivity::class.java)
                        intent.putExtra("action_type", 2)
                        intent.putExtra("work_order_object", workOrder)
                        context?.startActivity(intent)
                    }
                RxView.clicks(itemView.declineButton)
                    .map(VoidToUnit)
                    .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                    .subscribe {
                        val intent = Intent(context, AddActionActivity::class.java)
                        intent.putExtra("action_type", 3)
                        intent.putExtra("work_order_object", workOrder)
                        context?.startActivity(intent)
                    }
            } else if (workOrder.isAwaitingAcceptance()) {
                itemView.action_title_text.text = context?.getString(R.string.additional_repair_cost_proposal)
                // Builds the count line from quoteRequests. With one request this gives "1 " plus
                // the singular string, with three it gives "3 " plus the plural string, and an
                // empty or null list gives an empty string.
                val pluralText = workOrder.quoteRequests?.let {
                    if (it.size > 0)
                        it.size.toString() + " " +
                                if (it.size == 1)
                                    context?.getString(R.string.proposal_awaiting_your_review)
                                else
                                    context?.getString(R.string.proposals_awaiting_your_review)
                    else
                        ""
                } ?: ""

                // In this state the subtitle shows the proposal count rather than the action note,
                // so fillNoteSection is not called here.
                itemView.action_subtitle_text.text = pluralText
                itemView.action_subtitle_text.visibility = View.VISIBLE
                itemView.action_title_text.visibility = View.VISIBLE
                itemView.cost.visibility = View.INVISIBLE
                itemView.buttonsContainer.visibility = View.GONE
                itemView.reviewButton.visibility = View.VISIBLE
                itemView.reviewButton.text = context?.getString(R.string.view)

                // A proposal is reviewed on the details screen, which gets only the work order id,
                // not the whole object.
                RxView.clicks(itemView.reviewButton)
                    .map(VoidToUnit)
                    .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                    .subscribe {
                        val intent = Intent(context, WorkOrderDetailsActivity::class.java)
                        intent.putExtra("work_order_id", workOrder.workOrderId)
                        context?.startActivity(intent)
                    }
            } else if (workOrder.isAwaitingReview(prefs)) {
                itemView.action_title_text.text = workOrder.statusMessage
                itemView.cost.visibility = View.INVISIBLE
                itemView.buttonsContainer.visibility = View.GONE
                itemView.reviewButton.visibility = View.VISIBLE
                fillNoteSection(workOrder)

                RxView.clicks(itemView.reviewButton)
                    .map(VoidToUnit)
                    .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                    .subscribe {
                        val intent = Intent(context, CreateWorkOrderActivity::class.java)
                        intent.putExtra("work_order_object", workOrder)
                        intent.putExtra("owner_must_approve_po", workOrder.ownerMustApprovePo(prefs))
                        context?.startActivity(intent)
                    }
            }

            // This is wired on every bind, whatever the state, so a tap on the row outside the
            // buttons always logs the selection and opens the details screen by id.
            RxView.clicks(itemView.container)
                .map(VoidToUnit)
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {

                    ZYLog.logSelection("Awaiting Action ${workOrder}")
                    val intent = Intent(context, WorkOrderDetailsActivity::class.java)
                    intent.putExtra("work_order_id", workOrder.workOrderId)
                    context?.startActivity(intent)
                }
        }

        /**
         * A null or blank note sets the subtitle to GONE, which also removes the space it takes
         * up. Otherwise the subtitle is shown with the note text.
         */
        private fun fillNoteSection(workOrder: WorkOrdersItem) {

            if (workOrder.actionNote.isNullOrBlank()) {
                itemView.action_subtitle_text.visibility = View.GONE
            } else {
                itemView.action_subtitle_text.visibility = View.VISIBLE
                itemView.action_subtitle_text.text = workOrder.actionNote
            }
        }
    }

}
