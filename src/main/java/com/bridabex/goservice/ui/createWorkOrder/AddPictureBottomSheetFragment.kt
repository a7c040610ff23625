/*
 * Shows a bottom sheet with cancel, camera and gallery options. Each tap logs the action, passes
 * it to the callback given to newInstance, then dismisses the sheet. onCreateDialog inflates the
 * layout and clears the container's background. When the dialog is shown, the sheet is forced
 * fully expanded.
 */
package com.bridabex.goservice.ui.createWorkOrder

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.bridabex.goservice.R
import com.bridabex.goservice.utils.ZYLog

class AddPictureBottomSheetFragment : BottomSheetDialogFragment() {
    /**
     * Set only by newInstance and may be null, in which case taps only log and dismiss.
     */
    private var callback: AddPictureBottomSheetCallbacks? = null
    /**
     * Assigned only in the show listener, so reading it before the dialog is shown throws.
     */
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<View>

    companion object {

        fun newInstance(callback: AddPictureBottomSheetCallbacks?): AddPictureBottomSheetFragment {
            val instance = AddPictureBottomSheetFragment()
            instance.callback = callback
            return instance
        }

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val bottomSheetDialog =
            super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        val sheetView: View = LayoutInflater.from(activity).inflate(R.layout.bottom_sheet_add_picture, null)
        sheetView.findViewById<TextView>(R.id.cancel_action).setOnClickListener {
            ZYLog.logAction("Cancel Add Picture")
            callback?.onCancel()
            dismiss()
        }
        sheetView.findViewById<TextView>(R.id.camera_action).setOnClickListener {
            ZYLog.logAction("Camera")
            callback?.onTakePicture()
            dismiss()
        }
        sheetView.findViewById<TextView>(R.id.gallery_action).setOnClickListener {
            ZYLog.logAction("Gallery")
            callback?.onOpenGallery()
            dismiss()
        }
        bottomSheetDialog.setContentView(sheetView)
        // The parent exists only after setContentView; clearing its color leaves only the inflated
        // layout's own background drawn.
        val parent = sheetView.parent as View
        parent.setBackgroundColor(resources.getColor(android.R.color.transparent))
        bottomSheetDialog.setOnShowListener(DialogInterface.OnShowListener {
            val bottomSheet =
                bottomSheetDialog.findViewById<View>(R.id.design_bottom_sheet) as FrameLayout?
            bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet!!)
            // Expanding on show makes the whole sheet appear at once rather than at its peek
            // height.
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            return@OnShowListener
        })
        // Keeps this instance, and with it the callback field, across configuration changes.
        retainInstance = true

        return bottomSheetDialog
    }
}
