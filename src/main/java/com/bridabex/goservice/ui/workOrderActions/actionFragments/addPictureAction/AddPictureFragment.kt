/*
 * Lets the user pick up to five images from the camera or gallery for one work order, copies them
 * into app files and uploads them through AddPictureViewModel. The add button opens a bottom sheet
 * whose callbacks feed the picked URIs to attachImages, which keeps attachmentUris, the thumbnail
 * rows and the save button's enabled state in step. Save copies each URI to a file and calls
 * addAttachments. Each request stream the view model emits on publishAddAttachments is subscribed
 * here with a fresh observer. When that stream completes, the host activity finishes with
 * RESULT_OK, sometimes after opening the messages screen.
 */
package com.bridabex.goservice.ui.workOrderActions.actionFragments.addPictureAction

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding2.view.RxView
import com.bridabex.goservice.BaseActivity
import com.bridabex.goservice.BaseFragment
import com.bridabex.goservice.R
import com.bridabex.goservice.ViewModelFactory
import com.bridabex.goservice.data.response.AddAttachmentsResponse
import com.bridabex.goservice.data.response.WorkOrdersItem
import com.bridabex.goservice.ui.notesAndPictures.MessagesAndFilesActivity
import com.bridabex.goservice.ui.uiComponents.LoggedButton
import com.bridabex.goservice.ui.workOrderDashboard.bottomSheets.AddPictureBottomSheetCallbacks
import com.bridabex.goservice.ui.workOrderDashboard.bottomSheets.AddPictureBottomSheetFragment
import com.bridabex.goservice.ui.workOrderDetails.WorkOrderDetailsActivity
import com.bridabex.goservice.utils.ImagePicker
import com.bridabex.goservice.utils.OPEN_CAMERA
import com.bridabex.goservice.utils.OPEN_GALLERY
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.appear
import com.bridabex.goservice.utils.dismissDialog
import com.bridabex.goservice.utils.fileDateFormatter
import com.bridabex.goservice.utils.getErrorMessageFromThrowable
import com.bridabex.goservice.utils.loadUri
import com.bridabex.goservice.utils.showSnack
import com.bridabex.goservice.utils.permissions.PermissionCallback
import com.bridabex.goservice.utils.permissions.PermissionUtils
import com.bridabex.goservice.utils.permissions.SnackBarCallback
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream
import java.util.Date
import java.util.concurrent.TimeUnit

class AddPictureFragment : BaseFragment(), AddPictureBottomSheetCallbacks {

    companion object {
        /**
         * The work order is stored under "work_order_object", the same key onActivityCreated reads
         * it back with, so both keys must stay equal.
         */
        fun newInstance(workOrder: WorkOrdersItem): AddPictureFragment {
            val fragment = AddPictureFragment()
            val bundle = Bundle()
            bundle.putParcelable("work_order_object", workOrder)
            fragment.arguments = bundle
            return fragment
        }
    }

    private lateinit var viewModel: AddPictureViewModel
    /**
     * Holds the picked image URIs in display order, one per visible thumbnail row; attachImages
     * stops adding at 5.
     */
    private var attachmentUris: ArrayList<Uri> = ArrayList()
    private var workOrder: WorkOrdersItem? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_add_picture, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        workOrder = arguments?.getParcelable("work_order_object");
        viewModel = ViewModelProvider(this, ViewModelFactory(activity?.application!!)).get(
            AddPictureViewModel::class.java
        )
        // Each emission is a separate upload stream. It runs on a new thread, delivers on the main
        // thread and gets its own observer from the addAttachmentsDisposable getter.
        compositeDisposable.add(viewModel.publishAddAttachments.subscribe {
            it.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(addAttachmentsDisposable)
        })

        // throttleFirst lets only the first tap within SHORT_THROTTLE_DURATION milliseconds
        // through, so a quick double tap opens one bottom sheet.
        compositeDisposable.add(
            RxView.clicks(requireView().findViewById(R.id.add_picture_button))
                .map { }
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe({
                    // The bottom sheet receives this fragment as its callbacks, so the user's
                    // choice comes back as onTakePicture, onOpenGallery or onCancel.
                    val bottomSheet = AddPictureBottomSheetFragment.newInstance(this)
                    bottomSheet.show((activity as BaseActivity).supportFragmentManager, bottomSheet.tag)
                })
        )

        compositeDisposable.add(
            RxView.clicks(requireView().findViewById(R.id.save_button))
                .map { }
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe({
                    saveAttachments()
                })
        )
        // Save starts disabled. attachImages enables it once any URI is held, and a delete that
        // empties the list disables it again.
        requireView().findViewById<LoggedButton>(R.id.save_button).isEnabled = false
    }

    /**
     * Also runs as the retry action after an upload error. With no URIs held, it shows a snack and
     * returns before any dialog or request.
     */
    internal fun saveAttachments() {
        if (attachmentUris.isEmpty()) {
            showSnack(
                requireView().findViewById<LoggedButton>(R.id.save_button),
                getString(R.string.all_fields_are_required)
            )
            return
        }
        // The progress dialog stays up until the observer's onNext or onError dismisses it.
        appear(pDialog, getString(R.string.adding_photos_))
        val files = getAttachmentFiles()
        ZYLog.log("Add Attachments Service Called")
        // The `!!` requires that the fragment was built by newInstance with a work order.
        viewModel.addAttachments(workOrder?.workOrderId!!, files)
    }

    // A fresh observer per request, since a DisposableObserver can only be subscribed once
    private val addAttachmentsDisposable: DisposableObserver<List<AddAttachmentsResponse>>
        get() {
            // Every read of this property builds a new observer and registers it in
            // compositeDisposable, so it is disposed together with the fragment's other
            // subscriptions.
            val disposable = object :
                DisposableObserver<List<AddAttachmentsResponse>>() {
                override fun onNext(response: List<AddAttachmentsResponse>) {
                    // Only closes the dialog; the contents of the response list are not read.
                    dismissDialog(pDialog)
                }

                override fun onComplete() {
                    ZYLog.log("Add Attachments Service Success")
                    // The messages screen opens, with the work order passed on, only when the host
                    // activity was started for a result by WorkOrderDetailsActivity. In every case
                    // the host then reports RESULT_OK and finishes.
                    if (activity?.callingActivity != null && activity?.callingActivity?.className == WorkOrderDetailsActivity::class.java.name) {
                        val intent = Intent(activity, MessagesAndFilesActivity::class.java)
                        intent.putExtra("work_order_object", workOrder)
                        startActivity(intent)
                    }
                    activity?.setResult(Activity.RESULT_OK, null)
                    activity?.finish()
                }

                override fun onError(e: Throwable) {
                    ZYLog.log("Add Attachments Service Error")
                    dismissDialog(pDialog)
                    // Retry reruns saveAttachments, which copies every held URI to new files again
                    // and sends a new request.
                    showServiceErrorSnackbar(
                        requireView().findViewById<ImageView>(R.id.add_picture_button),
                        getErrorMessageFromThrowable(appErrorConverter, e),
                        R.string.retry,
                        Handler.Callback {
                            saveAttachments()
                            true
                        }
                    )
                }
            }
            compositeDisposable.add(disposable)
            return disposable
        }

    /**
     * Each name is "serviceProvider", the formatted current date, "-", the position and ".jpg", in
     * the app's external files directory. For three URIs the names end in -0, -1 and -2, so files
     * made within the same formatted time stay distinct.
     */
    private fun getAttachmentFiles(): ArrayList<File> {
        var attachmentIndex = 0
        val files = ArrayList<File>()
        for (uri in attachmentUris) {
            val imageFile = File(
                activity?.getExternalFilesDir(null), "serviceProvider" + fileDateFormatter.format(
                    Date()
                ) + "-" + attachmentIndex + ".jpg"
            )
            // contentUriToFile reports no outcome, so the file is added to the list whether or not
            // the copy wrote anything.
            contentUriToFile(uri, imageFile)
            files.add(imageFile)
            attachmentIndex++
        }
        return files
    }

    /**
     * Streams the URI's content into the file in 1024-byte chunks. Any exception is printed and
     * swallowed, so the caller cannot tell success from failure.
     */
    private fun contentUriToFile(uri: Uri, file: File) {
        try {
            val inputStream = activity?.contentResolver?.openInputStream(uri)
            if (inputStream != null) {
                val outputStream = FileOutputStream(file)
                val buffer = ByteArray(1024)
                var read = inputStream.read(buffer)
                // read returns -1 at the end of the stream, which ends the loop.
                while (read > 0) {
                    outputStream.write(buffer, 0, read)
                    read = inputStream.read(buffer)
                }
                outputStream.close()
                inputStream.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Request code 0 matches onTakePicture. The camera permission actually held decides, and
        // a denial shows the snackbar.
        if (requestCode == 0) {
            val cameraPermission = PermissionUtils.isPermissionGranted(
                activity,
                Manifest.permission.CAMERA
            )
            if (cameraPermission) {
                onCameraPermissionGranted()
            } else {
                // Both snackbar callbacks are empty, so a denial only informs the user and leaves
                // the attachment list unchanged.
                PermissionUtils.showSnackBar(
                    requireView().findViewById<ImageView>(R.id.add_picture_button),
                    getString(R.string.camera_permission_denied),
                    null,
                    Snackbar.LENGTH_LONG,
                    object :
                        SnackBarCallback {
                        override fun onSnackBarOK() {
                        }

                        override fun onSnackBarDismissed() {
                        }
                    })
            }
        }
    }

    private fun onCameraPermissionGranted() {
        // ImagePicker hands the picked URIs back in Message.obj as a List<Uri>. The
        // Handler.Callback passes them to attachImages.
        ImagePicker.getInstance(context)
            .takeOrSelectImageWithViewController(
                activity,
                view,
                OPEN_CAMERA,
                Handler.Callback { msg: Message ->
                    attachImages(msg)
                    false
                })
    }

    /**
     * Adds each URI, with its thumbnail row, until 5 are held. For example, with 3 held and 4
     * picked, two are added, then the limit snackbar shows and the remaining two are dropped.
     */
    private fun attachImages(msg: Message) {
        val uris = msg.obj as List<Uri>
        for (uri in uris) {
            if (attachmentUris.size == 5) {
                val imageLimitReachedSnackBar = Snackbar.make(
                    requireView().findViewById<ImageView>(R.id.add_picture_button),
                    getString(R.string.photos_limit_snackbar_message),
                    Snackbar.LENGTH_SHORT
                )
                imageLimitReachedSnackBar.show()
                break
            }
            val attachmentView = layoutInflater.inflate(R.layout.attached_image_layout, null)
            // The URI is recorded only inside this block, so with no context a row is still shown
            // but not counted.
            context?.let {
                loadUri(
                    it,
                    uri.toString(),
                    attachmentView.findViewById(R.id.image_view),
                    true,
                    R.drawable.ic_image_not_found_placeholder
                )
                attachmentUris.add(uri)
            }
            // Each row's delete button hides that row (GONE, not removed from the container) and
            // drops its URI from the list.
            compositeDisposable.add(
                RxView.clicks(attachmentView.findViewById(R.id.delete_button))
                    .map { }
                    .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                    .subscribe({
                        attachmentView.visibility = View.GONE
                        attachmentUris.remove(uri)
                        // Removing the last URI disables save, matching the empty-list guard in
                        // saveAttachments.
                        if (attachmentUris.isEmpty()) requireView().findViewById<LoggedButton>(R.id.save_button).isEnabled = false
                    })
            )
            requireView().findViewById<LinearLayout>(R.id.row_content_container)
                .addView(attachmentView)
        }
        // Enabled after the batch, so one pick of several images toggles the button once.
        if (attachmentUris.isNotEmpty()) requireView().findViewById<LoggedButton>(R.id.save_button).isEnabled = true
    }

    override fun onTakePicture() {
        // Request code 0 links this call to onRequestPermissionsResult. If CAMERA is already held,
        // permissionsAlreadyGranted opens the camera at once; otherwise the answer arrives through
        // onRequestPermissionsResult.
        PermissionUtils.requestPermissions(
            this,
            arrayOf(Manifest.permission.CAMERA),
            0,
            requireView().findViewById<ImageView>(R.id.add_picture_button),
            object :
                PermissionCallback {
                override fun permissionsAlreadyGranted() {
                    onCameraPermissionGranted()
                }
            }
        )
    }

    /**
     * The gallery path asks for no permission here and goes straight to ImagePicker with
     * OPEN_GALLERY.
     */
    override fun onOpenGallery() {
        ImagePicker.getInstance(context).takeOrSelectImageWithViewController(
            activity,
            view,
            OPEN_GALLERY,
            Handler.Callback { msg: Message ->
                attachImages(msg)
                false
            })
    }

    /**
     * Dismissing the bottom sheet without a choice leaves the attachments and the save button
     * unchanged.
     */
    override fun onCancel() {}
}
