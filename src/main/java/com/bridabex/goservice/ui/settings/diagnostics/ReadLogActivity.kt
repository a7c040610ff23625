/*
 * Shows the text of one log file passed in the launching intent, lets the user jump between the
 * top and bottom of the log, and hands the file to another app through a send intent. onCreate
 * sets up the toolbar, reads the file with FileCenter and either fills the text view or shows an
 * error alert. The options menu uses isEnd to decide which way the next jump goes. The upload item
 * builds a content URI through a FileProvider with authority packageName + ".provider".
 */
package com.bridabex.goservice.ui.settings.diagnostics

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.FileProvider
import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.bridabex.goservice.BaseActivity
import com.bridabex.goservice.R
import com.bridabex.goservice.utils.FileCenter
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.showAlertMessage
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION
import java.io.File
import java.util.concurrent.TimeUnit

class ReadLogActivity : BaseActivity() {

    /**
     * Comes from the "log_file" extra and stays null when that key is absent, in which case no
     * text is loaded and the upload item does nothing.
     */
    private var logFile: FileCenter.SIFile?=null
    /**
     * True once the last jump went to the bottom; starting false means the first tap scrolls down
     * and relabels the item "top".
     */
    private var isEnd: Boolean = false
    private var archiveFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setChildActivity(this)
        setContentView(R.layout.activity_read_log, false, true, R.layout.toolbar_custom_with_menu, false)
        setHomeButtonEnabled()

        val toolbarTitle = this.findViewById<TextView>(R.id.toolbar_title)
        // The title is the chosen store's key in upper case, or empty when no store is chosen.
        toolbarTitle.text = StoreListSingleton.getChosenStoreSingleton()?.storeKey?.toUpperCase() ?: ""

        val toolbarImage: ImageView = this.findViewById(R.id.toolbar_image)
        // throttleFirst lets only the first tap within SHORT_THROTTLE_DURATION milliseconds reach
        // goHome, so a double tap navigates once; the disposable is kept in compositeDisposable.
        compositeDisposable.add(RxView
                .clicks(toolbarImage)
                .map(VoidToUnit)
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe { goHome() })

        compositeDisposable.add(RxView
                .clicks(this.findViewById<TextView>(R.id.toolbar_title))
                .map(VoidToUnit)
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe { goHome() })


        // Both intent and extras are force-unwrapped, so the activity must be started with an
        // extras bundle or a NullPointerException is thrown here.
        if (intent!!.extras!!.containsKey("log_file")) {
            logFile = intent!!.extras!!.getParcelable("log_file")
        }

        if (logFile != null) {
            val fileCenter = FileCenter()
            val fileContents = fileCenter.readFile(logFile!!.fullPath)
            // A null result from readFile leaves the text view untouched and shows the error alert
            // instead.
            if (fileContents != null) {
                val logTextView = this.findViewById<TextView>(R.id.logText)
                logTextView.text = fileContents
            }
            else {
                this.alertDialog.showAlertMessage(this.getString(R.string.unable_to_load_log_file), this.getString(R.string.error), this.getString(R.string.ok))
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.read_logs_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            R.id.action_end -> {
                // Example: starting at the top, isEnd is false, so the tap scrolls down, shows
                // "top" and sets isEnd true; the next tap scrolls up and shows "end".
                if (isEnd) {
                    item.title = getString(R.string.end)
                    this.findViewById<ScrollView>(R.id.scrollContainer).fullScroll(View.FOCUS_UP)
                }
                else {
                    item.title = getString(R.string.top)
                    this.findViewById<ScrollView>(R.id.scrollContainer).fullScroll(View.FOCUS_DOWN)
                }
                isEnd = !isEnd
                true
            }
            R.id.action_upload -> {
                try {
                    if (logFile != null) {
                        var filesList = ArrayList<String>()

                        filesList.add(logFile!!.fullPath)


                        if (filesList.isNotEmpty()) {
                            var logFilePath: String = filesList[0]
                            val uploadFile = File(logFilePath)

                            // The URI goes in EXTRA_STREAM as a list, which matches the
                            // multiple-send action even though only one file is attached.
                            val share = Intent(Intent.ACTION_SEND_MULTIPLE)
                            share.type = "text/plain"

                            val uris = ArrayList<Uri>()

                            // The authority must match a FileProvider declared in the manifest;
                            // otherwise getUriForFile throws IllegalArgumentException, which the
                            // catch below does not handle.
                            uris.add(FileProvider.getUriForFile(
                                    getActivity(),
                                    applicationContext.packageName + ".provider",
                                    uploadFile))

                            share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)

                            share.putExtra(Intent.EXTRA_EMAIL, arrayOf(this.getString(R.string.support_email)))
                            share.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.goservice_fr_log_file))
                            // If no installed app accepts the share, ActivityNotFoundException is
                            // caught below and the send-failed alert is shown.
                            startActivity(share)

                        } else {
                            this.alertDialog.showAlertMessage(this.getString(R.string.unable_to_send_log_file), this.getString(R.string.error_occurred), this.getString(R.string.ok))
                        }
                    }
                }
                catch (e: ActivityNotFoundException) {
                    this.alertDialog.showAlertMessage(this.getString(R.string.unable_to_send_log_file), this.getString(R.string.error_occurred), this.getString(R.string.ok))
                }

                // The item counts as handled in every case: shared, failed, or no log file.
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

}
