/*
 * Declares the view-model operation that uploads a list of image files to the work order with the
 * given id.
 */
package com.bridabex.goservice.ui.workOrderActions.actionFragments.addPictureAction

import java.io.File

interface AddPictureContract {
    interface ViewModel {
        fun addAttachments(workOrderId: Int, attachments: ArrayList<File>)
    }
}
