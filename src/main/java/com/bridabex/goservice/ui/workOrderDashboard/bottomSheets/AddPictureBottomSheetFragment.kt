/*
 * Shows a bottom sheet offering camera, gallery and cancel choices for adding a picture.
 * newInstance stores the caller's optional callback, and onCreateDialog inflates the layout and
 * wires each option to notify that callback and then dismiss the sheet. Once the dialog is shown,
 * the sheet is forced fully open. Every handler reaches the callback through a safe call, so with
 * a null callback a tap only closes the sheet.
 */
package com.bridabex.goservice.ui.workOrderDashboard.bottomSheets

import android.app.Dialog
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
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION
import java.util.concurrent.TimeUnit

class AddPictureBottomSheetFragment : BottomSheetDialogFragment() {
    private var callback: AddPictureBottomSheetCallbacks? = null
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<View>

    companion object {
        fun newInstance(callback: AddPictureBottomSheetCallbacks?): AddPictureBottomSheetFragment {
            val fragment = AddPictureBottomSheetFragment()
            fragment.callback = callback
            return fragment
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        val view = LayoutInflater.from(activity).inflate(R.layout.bottom_sheet_add_picture, null)

        // throttleFirst lets the first click through and drops further clicks for
        // SHORT_THROTTLE_DURATION milliseconds, so a quick double tap cannot notify the callback
        // twice before dismiss takes effect; the camera and gallery options use the same guard.
        view.findViewById<TextView>(R.id.cancel_action)
            .clicks()
            .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
            .subscribe {
                ZYLog.logAction("Cancel Add Picture")
                callback?.onCancel()
                dismiss()
            }

        view.findViewById<TextView>(R.id.camera_action)
            .clicks()
            .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
            .subscribe {
                ZYLog.logAction("Selected Camera")
                callback?.onTakePicture()
                dismiss()
            }

        view.findViewById<TextView>(R.id.gallery_action)
            .clicks()
            .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
            .subscribe {
                ZYLog.logAction("Selected Gallery")
                callback?.onOpenGallery()
                dismiss()
            }

        // The view has no parent until setContentView wraps it in the dialog's container, so this
        // call must come before the parent lookup that clears the container's background.
        dialog.setContentView(view)

        (view.parent as View).setBackgroundColor(resources.getColor(android.R.color.transparent))

        // The design_bottom_sheet frame is looked up only once the dialog is shown, and the !!
        // throws if it is missing; setting STATE_EXPANDED opens the sheet fully rather than at its
        // peek height.
        dialog.setOnShowListener {
            val bottomSheet = dialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)!!
            bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet)
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        }

        retainInstance = true
        return dialog
    }

}
