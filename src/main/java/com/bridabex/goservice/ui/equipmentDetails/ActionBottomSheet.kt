/*
 * Shows a bottom-sheet dialog with one tappable row for each action in list, followed by a cancel
 * row. Tapping a row logs the action's name, passes the action to callback and dismisses the
 * sheet. Rows are built only in onCreateDialog, so list and callback must be set first, through
 * newInstance or setList; later changes do not rebuild the rows. Each row's layout depends on its
 * position: sole, top, middle or bottom.
 */
package com.bridabex.goservice.ui.equipmentDetails

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.bridabex.goservice.R
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION
import com.bridabex.goservice.utils.THROTTLE_DURATION
import java.util.concurrent.TimeUnit

class ActionBottomSheet : BottomSheetDialogFragment() {

    /**
     * Assigned only in the show listener, so reading it before the dialog is shown throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<View>
    @JvmField
    var callback: ActionBottomSheetCallback? = null
    @JvmField
    var list: List<BottomSheetAction>? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        val view = LayoutInflater.from(activity).inflate(R.layout.action_bottom_sheet_layout, null)
        // A null list adds no rows and leaves only the cancel row.
        this.list?.forEachIndexed { i, action ->
            val rowView = getRowLayout(i)
            if (rowView != null) {
                val observable = RxView.clicks(rowView).map(VoidToUnit)
                // throttleFirst passes the first click and drops any further clicks within
                // SHORT_THROTTLE_DURATION ms, so a quick double tap calls the callback only once.
                observable.throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS).subscribe({
                    // Only the logging checks list; the callback and the dismiss run either way.
                    if (this.list != null) {
                        ZYLog.logAction(action.actionName)
                    }
                    this.callback?.onStatusSelect(action)
                    this.dismiss()
                })
                // Rows are inserted before the last child of the container
                view.findViewById<LinearLayout>(R.id.container).addView(rowView, view.findViewById<LinearLayout>(R.id.container).childCount - 1)
            }
        }

        // The cancel row is throttled with THROTTLE_DURATION rather than the row throttle, and it
        // logs and dismisses without calling the callback.
        val observable = RxView.clicks(view.findViewById<TextView>(R.id.cancel_action)).map(VoidToUnit)
        observable.throttleFirst(THROTTLE_DURATION, TimeUnit.MILLISECONDS).subscribe({
            ZYLog.logAction("Cancel")
            this.dismiss()
        })
        dialog.setContentView(view)
        (view.parent as View).setBackgroundColor(resources.getColor(android.R.color.transparent))

        // Expanding on show opens the sheet at full height instead of its collapsed peek height,
        // so every row is visible; the !! throws if the frame is not found.
        dialog.setOnShowListener {
            val bottomSheet = dialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)!!
            this.bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet)
            this.bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
        // Keeps this fragment instance, with its list and callback fields, across configuration
        // changes.
        this.retainInstance = true
        return dialog
    }

    /**
     * Picks a layout from the index, e.g. with 3 actions index 0 gets top, 1 gets mid and 2 gets
     * bottom, while a single action gets sole; returns null only when list is null.
     */
    private fun getRowLayout(index: Int): LinearLayout? {
        var rowView: LinearLayout? = null
        this.list?.let { actions ->
            if (index == actions.size - 1) {
                rowView = if (index == 0) {
                    LayoutInflater.from(this.context).inflate(R.layout.sole_row_bottom_sheet, null) as LinearLayout
                } else {
                    LayoutInflater.from(this.context).inflate(R.layout.bottom_row_bottom_sheet, null) as LinearLayout
                }
            } else {
                if (index == 0) {
                    rowView = LayoutInflater.from(this.context).inflate(R.layout.top_row_bottom_sheet, null) as LinearLayout
                } else {
                    rowView = LayoutInflater.from(this.context).inflate(R.layout.mid_row_bottom_sheet, null) as LinearLayout
                }
            }
            // A null actionName shows as an empty label.
            rowView?.findViewById<TextView>(R.id.textView)?.text = actions[index].actionName ?: ""
        }
        return rowView
    }

    @Suppress("unused")
    fun setList(workOrderActions: List<BottomSheetAction>) {
        this.list = workOrderActions
    }

    @Suppress("unused")
    fun closeDialog() {
        // Dismisses only a dialog that is showing; otherwise it does nothing.
        if (this.dialog != null && this.dialog!!.isShowing) {
            this.dialog?.dismiss()
        }
    }

    companion object {
        @Suppress("unused")
        fun newInstance(callback: ActionBottomSheetCallback?, list: List<BottomSheetAction>): ActionBottomSheet {
            val actionBottomSheet = ActionBottomSheet()
            actionBottomSheet.callback = callback
            actionBottomSheet.list = list
            return actionBottomSheet
        }
    }
}
