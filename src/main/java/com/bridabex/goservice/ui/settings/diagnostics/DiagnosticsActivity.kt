/*
 * Lists the log files returned by FileCenter, lets the user send one file through another app, and
 * deletes every log file after the user confirms. onCreate sets up the toolbar and then calls
 * getLogFiles, which loads and sorts the files and builds a fresh adapter wired to a share
 * callback. The delete menu path calls getLogFiles again after removing the files, so the list is
 * rebuilt rather than edited in place.
 */
package com.bridabex.goservice.ui.settings.diagnostics

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding2.view.clicks
import com.bridabex.goservice.BaseActivity
import com.bridabex.goservice.R
import com.bridabex.goservice.utils.FileCenter
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.showAlertMessage
import com.bridabex.goservice.utils.showMessageWithCancel
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION
import java.io.File
import java.util.concurrent.TimeUnit

class DiagnosticsActivity : BaseActivity() {

    /**
     * Set only by getLogFiles, which replaces it on each call. The adapter holds this same list
     * instance, so it must be loaded before the adapter is created.
     */
    private lateinit var logFiles: MutableList<FileCenter.SIFile>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setChildActivity(this)

        setContentView(R.layout.activity_diagnostics, false, true, R.layout.toolbar_custom_with_menu, false)
        setHomeButtonEnabled()

        // The title is the chosen store's key in upper case. It is empty when no store is chosen
        // or the store has no key.
        findViewById<TextView>(R.id.toolbar_title).text = StoreListSingleton.getChosenStoreSingleton()?.storeKey?.toUpperCase() ?: ""

        // throttleFirst passes the first click and drops further clicks for
        // SHORT_THROTTLE_DURATION milliseconds, so a double tap calls goHome once. The
        // subscription is added to compositeDisposable from BaseActivity.
        compositeDisposable.add(
            findViewById<ImageView>(R.id.toolbar_image).clicks().throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe { goHome() })

        // Tapping the title text goes home the same way as tapping the toolbar image.
        compositeDisposable.add(
            findViewById<TextView>(R.id.toolbar_title).clicks().throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe { goHome() })

        getLogFiles()
    }

    /**
     * Loads the current log files, sorts them by name and attaches a new layout manager and
     * adapter to the RecyclerView. It runs from onCreate and again after deleting, where the new
     * adapter replaces the old one.
     */
    private fun getLogFiles() {
        this.logFiles = FileCenter().loadLogFiles()
        // The sort is in place on the mutable list; with zero or one file there is nothing to
        // order. Names compare as plain strings, so log10 sorts before log2.
        if (this.logFiles.size > 1) {
            this.logFiles.sortBy { it.name }

        }

        // Handles the send button of a row, which passes the file's full path; that file is shared
        // as a single attachment.
        val logFilesCallback = object : LogFilesCallback {
            override fun onLogFileUploadClick(logFilePath: String) {
                try {

                    // A blank path does nothing and shows no message.
                    if (logFilePath.isNotBlank()) {

                        val filesPaths = arrayListOf<String?>()
                        filesPaths.add(logFilePath)

                        if (!filesPaths.isEmpty()) {
                            val fileLocation = File(logFilePath)
                            // SEND_MULTIPLE with an EXTRA_STREAM list is used even for one file.
                            // The plain-text type lets mail and other text apps offer to receive
                            // it.
                            val sharingIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
                            sharingIntent.type = "text/plain"

                            val uris = ArrayList<Uri>()
                            // The file goes out as a content URI from the FileProvider whose
                            // authority is the package name plus .provider, so the receiving app
                            // gets no raw file path.
                            uris.add(
                                FileProvider.getUriForFile(
                                    activity,
                                    applicationContext.packageName + ".provider", fileLocation)
                            )

                            sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                            // The support address and subject prefill the message when the user
                            // picks a mail app.
                            sharingIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(getString(R.string.support_email)))
                            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.goservice_fr_log_file))
                            startActivity(sharingIntent)

                        } else {
                            alertDialog.showAlertMessage(
                                getString(R.string.unable_to_send_log_file),
                                getString(R.string.error_occurred), getString(R.string.ok))
                        }
                    }

                } catch (e: ActivityNotFoundException) {
                    // startActivity throws this when no installed app can handle the send intent;
                    // the user sees an error dialog instead.
                    alertDialog.showAlertMessage(
                        getString(R.string.unable_to_send_log_file),
                        getString(R.string.error_occurred), getString(R.string.ok))
                }
            }
        }

        // The adapter keeps the list instance and callback passed here.
        val adapter = LogFilesRecyclerAdapter(logFiles, logFilesCallback)
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.delete_logs_menu, menu)
        // Returning true makes the inflated delete menu visible.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            R.id.action_delete -> {
                ZYLog.logButtonClick("Delete Logs")

                // The files are removed only when the user taps proceed; cancel leaves them as
                // they are.
                alertDialog.showMessageWithCancel(getString(R.string.remove_archived_log_files),
                    getString(R.string.this_will_delete_all_archived_log_files_), getString(R.string.proceed), getString(R.string.cancel),
                    {

                        // Deletion must run before reloading so that the rebuilt list no longer
                        // shows the removed files.
                        FileCenter().removeAllLogFiles()
                        this.getLogFiles()

                    }
                )
                // Returns true as soon as the dialog is shown, which marks the item as handled
                // before the user answers.
                true
            }
            else -> {

                // Any other item, including the home button, goes to the base class.
                super.onOptionsItemSelected(item)
            }
        }
    }

}
