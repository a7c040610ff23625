/*
 * Turns image files into JPEG request bodies and passes them to AppRepository for upload against a
 * work order. The repository's Observable is then emitted on publishAddAttachments for a
 * subscriber to run. prepareFiles must run before the repository call, because that call reads the
 * shared attachmentMap.
 */
package com.bridabex.goservice.ui.workOrderActions.actionFragments.addPictureAction

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.lifecycle.ViewModel
import com.bridabex.goservice.data.network.AppRepository
import com.bridabex.goservice.data.response.AddAttachmentsResponse
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.io.ByteArrayOutputStream
import java.io.File
import okhttp3.MediaType
import okhttp3.RequestBody

class AddPictureViewModel : ViewModel, AddPictureContract.ViewModel {

    private  val appRepository: AppRepository
    private var attachmentMap = HashMap<String, RequestBody>()
    /**
     * Emits the upload Observable itself, not its result, so the subscriber chooses when and where
     * to subscribe.
     */
    var publishAddAttachments: PublishSubject<Observable<List<AddAttachmentsResponse>>> = PublishSubject.create()

    constructor(_appRepository: AppRepository) {
        appRepository = _appRepository
    }

    override fun addAttachments(workOrderId: Int, attachments: ArrayList<File>) {
        // An empty list publishes nothing, so subscribers get no emission at all.
        if(attachments.size > 0) {
            prepareFiles(attachments)
            publishAddAttachments.onNext(appRepository.addAttachments(workOrderId, false, attachmentMap))
        }
    }

    private fun prepareFiles(attachments: ArrayList<File>) {
        // Only this call's files are sent, not those of an earlier call.
        attachmentMap.clear()
        for(file in attachments) {
            val myBitmap = BitmapFactory.decodeFile(file.canonicalPath)
            val stream = ByteArrayOutputStream()
            // A file that fails to decode leaves myBitmap null, so an empty body is sent under its
            // key. Every image that does decode is re-encoded as JPEG at quality 50.
            myBitmap?.compress(Bitmap.CompressFormat.JPEG, 50, stream)
            val bMapData = stream.toByteArray()
            val requestBody = RequestBody.create(MediaType.parse("image/jpeg"), bMapData)
            // Two files with the same name produce the same key, so the later one replaces the
            // earlier.
            attachmentMap["Files\"; filename=\"" + file.name] = requestBody
        }
    }
}
