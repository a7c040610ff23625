/*
 * Opens the tapped attachment in ImageFullScreenActivity, reaching the host activity through the
 * observer's consumer.
 */
package com.bridabex.goservice.ui.createWorkOrder

import android.content.Intent
import android.view.View
import com.bridabex.goservice.data.response.WorkOrderAttachmentsItem
import com.bridabex.goservice.ui.notesAndPictures.ImageFullScreenActivity

internal class AttachmentClickListener(
    private val attachment: WorkOrderAttachmentsItem,
    private val observer: AttachmentsObserver
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val intent = Intent(observer.consumer.activity.activity, ImageFullScreenActivity::class.java)
        // The attachment travels under the key "imageObject", which the receiving activity must
        // read back.
        intent.putExtra("imageObject", attachment)
        observer.consumer.activity.startActivity(intent)
    }
}
