/*
 * Collects a contact form and uploads the app's log files to support for the chosen store.
 * validateAndSendLogs runs from the toolbar send action or a snackbar retry. It checks the fields
 * and fills the shared model map with text parts. sendLogs then zips the log files on an I/O
 * thread, recording the zip in archiveFile and the upload name in filename, and on the main thread
 * reads the zip into a request body and passes both maps to the view model. Each observable the
 * view model publishes through publishSendLogs is subscribed with a fresh observer that closes the
 * progress dialog and either finishes the screen or offers a retry.
 */
package com.bridabex.goservice.ui.sendLogs

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.jakewharton.rxbinding2.view.RxView
import com.bridabex.goservice.BaseActivity
import com.bridabex.goservice.R
import com.bridabex.goservice.ViewModelFactory
import com.bridabex.goservice.data.response.SuccessResponse
import com.bridabex.goservice.utils.CompressFile
import com.bridabex.goservice.utils.FileCenter
import com.bridabex.goservice.utils.PhoneNumberTextWatcher
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.appear
import com.bridabex.goservice.utils.dismissDialog
import com.bridabex.goservice.utils.getErrorMessageFromThrowable
import com.bridabex.goservice.utils.isEmailValid
import com.bridabex.goservice.utils.showAlertMessage
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Collections
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_send_log_support.*
import kotlinx.android.synthetic.main.toolbar_custom_with_menu.*
import okhttp3.MediaType
import okhttp3.RequestBody

class SendLogSupportActivity : BaseActivity() {
    /**
     * Text form parts keyed by field name. validateAndSendLogs rebuilds them on each attempt and
     * sendLogs reads them, so validation must run before sending.
     */
    private var model: HashMap<String, RequestBody> = hashMapOf()
    internal var lastChar: String = " "
    internal var editing = false
    /**
     * Set by logFilesArchiveURL when a zip is written on the I/O thread, then read on the main
     * thread to attach the zip to the upload.
     */
    private var archiveFile: File? = null
    private lateinit var viewModel: SendLogsViewModel
    /**
     * Upload name for the zip part, such as FR_Android_<store number>_<timestamp>.zip. It differs
     * from the on-disk name that logFilesArchiveURL builds.
     */
    private var filename: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setChildActivity(this)
        setContentView(R.layout.activity_send_log_support, false, true, R.layout.toolbar_custom_with_menu, false)
        setHomeButtonEnabled()

        val toolbarTitle = findViewById<TextView>(R.id.toolbar_title)
        // Shows the chosen store's key in upper case, or an empty title when there is no store or
        // key.
        toolbarTitle.text = StoreListSingleton.chosenStoreSingleton?.storeKey?.toUpperCase() ?: ""

        // throttleFirst keeps only the first tap in each one-second window, so a burst of taps
        // calls goHome once.
        compositeDisposable.add(
            RxView.clicks(toolbar_image)
                .map {  }
                .throttleFirst(1, TimeUnit.SECONDS)
                .subscribe {
                    goHome()
                }
        )
        // Taps on the title follow the same throttled path home as taps on the toolbar image.
        compositeDisposable.add(
                RxView.clicks(toolbar_title)
                        .map {  }
                        .throttleFirst(1, TimeUnit.SECONDS)
                        .subscribe {
                            goHome()
                        }
        )
        textPhone.addTextChangedListener(PhoneNumberTextWatcher(textPhone))
        // The contact fields are prefilled from saved preferences and are empty when nothing was
        // saved.
        textFrom.setText(prefs.getString("contact_info_name",""))
        textPhone.setText(prefs.getString("contact_info_phone",""))
        textEmail.setText(prefs.getString("contact_info_email",""))

        viewModel = ViewModelProvider(this, ViewModelFactory(application)).get(SendLogsViewModel::class.java)
        setupSendLogsObserver()
    }

    /**
     * Returns true when the number contains any of the listed characters or a double dash, or when
     * its first character is a dash.
     */
    private fun checkPhoneFormat(number: String): Boolean {
        return number.contains(" ") || number.contains("--") || number.contains("+")
                || number.contains("*") || number.contains("(") || number.contains(")") || number.contains(",") || number.contains("/")
                || number.contains(".") || number.contains("N") || number.contains("#") || number.contains(";") || number[0].toString().equals("-", true)
    }

    private fun setupSendLogsObserver() {
        // Subscribe to `publishSendLogs`
        compositeDisposable.add(viewModel
            .publishSendLogs
            .subscribe {
                // Each published request runs on a new thread, and its result is delivered on the
                // main thread, where the observer touches dialogs and views.
                it.subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(sendLogsObserver)
            }
        )
    }

    // Disposable observer handling the result of sending the logs
    private val sendLogsObserver: DisposableObserver<SuccessResponse>
        get() {
            // The getter builds a new observer on every access, so each published request gets its
            // own, tracked in compositeDisposable.
            val disposableObserver = object : DisposableObserver<SuccessResponse>() {
                // Completion is the success signal. The alert's OK button finishes the activity.
                override fun onComplete() {
                    dismissDialog(pDialog)
                    ZYLog.log("Send Logs Service Success")
                    showAlertMessage(
                        alertDialog,
                        getString(R.string.logs_sent_successfully),
                        getString(R.string.logs_sent),
                        getString(R.string.ok)) {
                        finish()
                    }
                }

                override fun onError(e: Throwable) {
                    dismissDialog(pDialog)
                    ZYLog.log("Send Logs Service Error")
                    val errorMessage = getErrorMessageFromThrowable(appErrorConverter, e)
                    // The snackbar is anchored to the email field. Retry runs validation again
                    // before sending, so any edits to the fields are picked up.
                    this@SendLogSupportActivity.showServiceErrorSnackbar(textEmail, errorMessage, R.string.retry, Handler.Callback {
                        validateAndSendLogs()
                        return@Callback true
                    })
                }

                // The response body is ignored, because success is handled in onComplete.
                override fun onNext(response: SuccessResponse) {

                }
            }
            compositeDisposable.add(disposableObserver)
            return disposableObserver
        }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.send_log_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The send action hides the keyboard and then validates. Returning true marks the item
            // as handled.
            R.id.action_send_logs -> {
                hideKeyboard()
                validateAndSendLogs()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun sendLogs() {
        // Holds at most one file part, added only when the zip can be read into a request body.
        val filesArray = HashMap<String, RequestBody>()
        compositeDisposable.add(
            Observable.just("").map {
                // Zips are written to frCache under the external cache directory, which is created
                // if it does not exist.
                val compressedDir = File(this.externalCacheDir, "frCache")
                if (!compressedDir.exists()) {
                    compressedDir.mkdir()
                }
                filename = String.format("FR_Android_%s_%s.zip", StoreListSingleton.getStoreNumber(), FileCenter.timestampStringFromDate(Date()))
                // An empty result keeps the stream alive so logs are sent without an archive
                logFilesArchiveURL(compressedDir) ?: ""
            }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // The compressing message appears at subscription, before the I/O work. The
                    // subscriber then replaces it with the sending message.
                    pDialog.appear(getString(R.string.compressing_logs_))
                }
                .subscribe {
                    pDialog.appear(getString(R.string.sending_logs_))
                    // When there is no archive, the upload still goes ahead with only the form
                    // parts.
                    archiveFile?.let { file ->
                        val requestBody = zippedRequestBody(file.absolutePath, "application/x-zip-compressed", filename)
                        requestBody?.let {
                            // For filename FR_Android_12_T.zip the key reads archive";
                            // filename="FR_Android_12_T.zip. When the key is placed inside
                            // name="…", the result is name="archive";
                            // filename="FR_Android_12_T.zip".
                            val archiveFileName = String.format("archive\"; filename=\"%s", filename)
                            filesArray[archiveFileName] = it
                        }
                    }
                    viewModel.sendLogs(StoreListSingleton.getStoreNumber(), model, filesArray)
                }
        )
    }

    // Read the zipped log archive and return it as a requestBody
    private fun zippedRequestBody(path: String, mimeType: String, fileName: String?): RequestBody? {
        // Reads the whole file into memory in 1024-byte chunks. It returns null after logging when
        // the file is missing or a read fails.
        var requestBody: RequestBody? = null
        var `is`: FileInputStream? = null
        val baos = ByteArrayOutputStream()
        try {
            `is` = FileInputStream(path)
            val buffer = ByteArray(1024)
            var read = `is`.read(buffer)
            while (read != -1) {
                baos.write(buffer, 0, read)
                read = `is`.read(buffer)
            }
            requestBody = RequestBody.create(MediaType.parse(mimeType), baos.toByteArray())
            return requestBody
        } catch (e: FileNotFoundException) {
            ZYLog.log("zippedRequestBody FileNotFoundException, %s", e.message)
        } catch (e: IOException) {
            ZYLog.log("zippedRequestBody IOException, %s", e.message)
        } finally {
            // Each stream is closed in its own try, so a failure closing one still lets the other
            // close.
            try {
                baos.close()
            } catch (e: IOException) {
                ZYLog.log("zippedRequestBody baos.close() IOException, %s", e.message)
            }

            try {
                `is`?.close()
            } catch (e: IOException) {
                ZYLog.log("zippedRequestBody is.close() IOException, %s", e.message)
            }

        }
        return requestBody
    }

    private fun logFilesArchiveURL(compressedDir: File): String? {
        val logFileURLs = getAllLogFileURLs(this)
        if (logFileURLs.isNotEmpty()) {
            // The archive is named LogFiles_<store number>_<timestamp>.zip. archiveFile is
            // assigned before zipping, so the caller sees it even though the zip result is not
            // checked here.
            val archiveFilename = String.format("LogFiles_%s_%s.zip", StoreListSingleton.getStoreNumber(), FileCenter.timestampStringFromDate(Date()))
            archiveFile = File(compressedDir, archiveFilename)
            val sources = logFileURLs.toTypedArray()
            // Compress the files and put a zip file in the destination
            CompressFile(sources, archiveFile?.absolutePath).zip()
            return archiveFile?.absolutePath
        } else {
            ZYLog.log("Unable to create archive log log files.")
            // Returns null when there are no log files. The caller turns this into an empty
            // string, and archiveFile is not assigned on this path.
            return null
        }
    }

    private fun getAllLogFileURLs(context: Context): List<String> {
        val paths = arrayListOf<String>()
        val files = FileCenter().loadLogFiles()
        // Sorts by name in descending order, ignoring case, so log_b comes before log_A.
        Collections.sort(files) { p0, p1 ->
            p1.name.compareTo(p0.name, true)
        }
        for (file in files) {
            paths.add(file.fullPath)
        }
        return paths
    }

    internal fun validateAndSendLogs() {
        // Cleared so that parts from an earlier attempt do not carry over into this one.
        model.clear()
        var cancel = false
        var focusView: View? = null

        val email = textEmail.text.toString()
        val from = textFrom.text.toString()
        val subject = textSubject.text.toString()

        // Check for a valid email address.
        if (email.isEmailValid()) {
            val mediaType = MediaType.parse("application/json; charset=utf-8")
            val requestBody = RequestBody.create(mediaType, email)
            // Each accepted value becomes a text part with a JSON media type, keyed by the field
            // name.
            model["email"] = requestBody
        } else {
            textEmail.error = getString(R.string.error_invalid_email)
            focusView = textEmail
            cancel = true
        }
        if (from.isBlank()) {
            textFrom.error = getString(R.string.error_field_required)
            // Each failing check overwrites focusView, so focus goes to the last failing field in
            // the order email, from, subject. For example, an invalid email together with a blank
            // subject focuses the subject.
            focusView = textFrom
            cancel = true
        } else {
            val mediaType = MediaType.parse("application/json; charset=utf-8")
            val requestBody = RequestBody.create(mediaType, from)
            model["from"] = requestBody
        }

        if (subject.isBlank()) {
            textSubject.error = getString(R.string.error_field_required)
            focusView = textSubject
            cancel = true
        } else {
            val mediaType = MediaType.parse("application/json; charset=utf-8")
            val requestBody = RequestBody.create(mediaType, subject)
            model["subject"] = requestBody
        }

        //add the phone number to the model if given
        if(textPhone.text.toString().isNotBlank()){
            val mediaType = MediaType.parse("application/json; charset=utf-8")
            val requestBody = RequestBody.create(mediaType, textPhone.text.toString())
            model["phone"] = requestBody
        }

        //add the message to the model
        if(textMessage.text.toString().isNotBlank()){
            val mediaType = MediaType.parse("application/json; charset=utf-8")
            val requestBody = RequestBody.create(mediaType, textMessage.text.toString())
            model["message"] = requestBody
        }

        // On failure the model may already hold some valid parts, but nothing is sent until every
        // required field passes.
        if (cancel) {
            // There was an error; don't attempt to send
            // and focus the form field with an error.
            focusView?.requestFocus()
        } else {
            sendLogs()
        }
    }
}
