/*
 * Actions the add-picture sheet forwards, one per option, before it dismisses itself.
 */
package com.bridabex.goservice.ui.createWorkOrder

interface AddPictureBottomSheetCallbacks {
    fun onCancel()
    fun onTakePicture()
    fun onOpenGallery()
}
