/*
 * Shows a bottom sheet with cancel, add picture and add note options for one work order, which
 * newInstance supplies as a parcelable argument. onCreateDialog reads the argument, wires
 * throttled clicks for each option and sets content with a transparent background. The picture and
 * note options start AddActionActivity from the host activity with the order and a type number,
 * then dismiss the sheet. On show, the sheet is forced fully expanded.
 */
package com.bridabex.goservice.ui.workOrderDashboard.bottomSheets

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.jakewharton.rxbinding2.view.clicks
import com.bridabex.goservice.R
import com.bridabex.goservice.data.response.WorkOrdersItem
import com.bridabex.goservice.ui.workOrderActions.AddActionActivity
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION

import java.util.concurrent.TimeUnit

class AddActionBottomSheetFragment : BottomSheetDialogFragment() {

    /**
     * Assigned only inside the show listener, so reading it before the dialog is shown throws.
     */
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<View>
    private var workOrder: WorkOrdersItem? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        val contentView = LayoutInflater.from(activity).inflate(R.layout.bottom_sheet_add_action, null)
        // Null if the fragment was built without newInstance. That null is passed through
        // unchanged to AddActionActivity.
        workOrder = arguments?.getParcelable("work_order_object")

        contentView.findViewById<TextView>(R.id.cancel_action).clicks()
            .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
            .subscribe {
                ZYLog.logAction("Cancel")
                dismiss()
            }

        contentView.findViewById<TextView>(R.id.add_picture_action).clicks()
            .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
            .subscribe {
                ZYLog.logAction("Add Picture")
                val intent = Intent(activity, AddActionActivity::class.java)
                intent.putExtra("action_type", 5)
                intent.putExtra("work_order_object",workOrder)
                // Launched from the host activity rather than this fragment, so the activity's
                // onActivityResult receives request code 5. The note option below uses 4 for both
                // its action type and its request code.
                activity?.startActivityForResult(intent,5)
                dismiss()
            }

        contentView.findViewById<TextView>(R.id.add_note_action).clicks()
            .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
            .subscribe {
                ZYLog.logAction("Add Note")
                val intent = Intent(activity, AddActionActivity::class.java)
                intent.putExtra("action_type", 4)
                intent.putExtra("work_order_object",workOrder)
                activity?.startActivityForResult(intent,4)
                dismiss()
            }

        dialog.setContentView(contentView)
        (contentView.parent as View).setBackgroundColor(resources.getColor(android.R.color.transparent))
        // Open the sheet fully expanded as soon as it is shown
        dialog.setOnShowListener {
            // Looked up on show because the design_bottom_sheet frame belongs to the dialog's own
            // layout. The !! throws if that frame is missing.
            val bottomSheet =
                dialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)!!
            bottomSheetBehavior = BottomSheetBehavior.from<View>(bottomSheet)
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
        setRetainInstance(true)
        return dialog
    }

    companion object {
        /**
         * Stores the order under "work_order_object", the key onCreateDialog reads back.
         */
        fun newInstance(workOrder: WorkOrdersItem): AddActionBottomSheetFragment {
            val fragment = AddActionBottomSheetFragment()
            val bundle = Bundle()
            bundle.putParcelable("work_order_object",workOrder)
            fragment.arguments = bundle
            return fragment
        }
    }
}
