/*
 * Shows one work order attachment image full screen and lets the user save it to the device.
 * onCreate reads the attachment, an optional date and an optional uploader from the launching
 * intent, loads the image from the attachment path, and wires throttled close and save buttons
 * whose subscriptions go into the base activity's compositeDisposable. Saving first asks
 * PermissionUtils for storage write access. If access is already held, downloadImage runs at once;
 * otherwise the answer arrives in onRequestPermissionsResult, which either downloads or shows a
 * denial snackbar.
 */
package com.bridabex.goservice.ui.notesAndPictures

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.webkit.MimeTypeMap
import android.widget.TextView

import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.bridabex.goservice.BaseActivity
import com.bridabex.goservice.R
import com.bridabex.goservice.data.response.WorkOrderAttachmentsItem
import com.bridabex.goservice.utils.loadUri
import com.bridabex.goservice.utils.permissions.PermissionCallback
import com.bridabex.goservice.utils.permissions.PermissionUtils
import com.bridabex.goservice.utils.permissions.SnackBarCallback
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION

import kotlinx.android.synthetic.main.activity_image_full_screen.*

import java.io.File
import java.util.concurrent.TimeUnit

class ImageFullScreenActivity : BaseActivity() {

    /**
     * Copy of imageItem.path; downloadImage reads it later, so it must be set in onCreate before
     * any save click.
     */
    private var uri: String? = null
    private var date: String? = null
    private var uploader: String? = null

    private lateinit var imageItem: WorkOrderAttachmentsItem

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setChildActivity(this)
        super.setContentView(R.layout.activity_image_full_screen, false, false, 0, false)

        imageItem = intent.getParcelableExtra("imageObject")

        date = intent.getStringExtra("imageDate")
        uploader = intent.getStringExtra("imageUploader")

        uri = imageItem.path

        // An absent or empty path skips loading, so the view keeps whatever the layout shows.
        if (uri != null && uri!!.isNotEmpty()) {

            activity.loadUri(uri!!, image, true, R.drawable.ic_image_not_found_placeholder)
        }

        // The uploader and date labels are only overwritten when the extras carry visible text, so
        // blank values leave the layout defaults.
        if (!uploader.isNullOrBlank()) {
            txtImageName.text = "Uploaded By: $uploader"
        }

        if (!date.isNullOrBlank())
            txtDate.text = date

        // throttleFirst lets the first tap through and drops further taps within
        // SHORT_THROTTLE_DURATION milliseconds, so a double tap cannot act twice.
        compositeDisposable.add(RxView.clicks(btnclose).map(VoidToUnit)
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {
                    finish()
                })


        compositeDisposable.add(RxView.clicks(saveBtn).map(VoidToUnit)
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {
                    // Only the already-granted path downloads here; when a prompt is shown, the
                    // result comes back through onRequestPermissionsResult under REQUEST_STORAGE.
                    PermissionUtils.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            PermissionUtils.REQUEST_STORAGE, fullScreenImageView, object : PermissionCallback {
                        override fun permissionsAlreadyGranted() {
                            downloadImage()
                        }
                    })

                })

    }



    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Received permission result for storage permission.
        if (requestCode == PermissionUtils.REQUEST_STORAGE) {

            // The grant is checked itself, as an empty result array means the request was
            // interrupted; a denial shows the snackbar.
            val hasStoragePermission = PermissionUtils.isPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)

            if (hasStoragePermission) {
                downloadImage()
            } else {
                // The snackbar is anchored on saveBtn, and both callbacks do nothing, so the user
                // just sees the message.
                PermissionUtils.showSnackBar(saveBtn, getString(R.string.storage_permission_denied), null, Snackbar.LENGTH_LONG,
                        object : SnackBarCallback {
                            override fun onSnackBarOK() {

                            }

                            override fun onSnackBarDismissed() {

                            }
                        })
            }
        }
    }

    /**
     * Builds a DownloadManager request from uri and enqueues it, so the system service does the
     * transfer and can finish after this activity closes.
     */
    fun downloadImage() {

        var request: DownloadManager.Request
        try {
             // The Request constructor throws IllegalArgumentException for URIs that are not http
             // or https, and such paths end the method with no download and no message.
             request = DownloadManager.Request(Uri.parse(uri))
        } catch (e: IllegalArgumentException) {
             return
        }

        // Both Wi-Fi and mobile data are allowed, so the download is not held back until Wi-Fi is
        // available.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
        request.setTitle("DM Example")
        request.setDescription("Downloading file")
        // The system notification stays visible while downloading and remains after completion.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

        // The extension of the URL's last path segment, without query or fragment, so
        // ".../photo.JPG?v=2" gives "jpg" after lowercasing; a file name with no dot gives "".
        val urlExtension = MimeTypeMap.getFileExtensionFromUrl(uri)//getting extension
        val ext = urlExtension.toLowerCase()//getting extension

        // The file goes to Downloads/image_test/test.<ext>; for example, "jpg" gives test.jpg, and
        // an empty extension gives "test.".
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                "image_test" + File.separator + "test" + "." + ext)
        // Lets the media scanner index the finished file so gallery apps can list it.
        request.allowScanningByMediaScanner()

        val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The returned download id is not kept, so this activity does not track progress.
        manager.enqueue(request)
    }
}
