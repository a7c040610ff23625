/*
 * Callbacks for a picture sheet's three choices: take, gallery, cancel.
 */
package com.bridabex.goservice.ui.workOrderDashboard.bottomSheets

interface AddPictureBottomSheetCallbacks {
    fun onTakePicture()
    fun onOpenGallery()
    fun onCancel()
}
