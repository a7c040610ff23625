/*
 * Shows a PDF named by intent extras, reusing a copy in the external files dir when one exists and
 * otherwise downloading it on an IO thread before rendering it with PDFView. onCreate works out
 * the file path and chooses between rendering the stored copy and downloading. downloadPdfFile
 * writes the response body to that file and then, on the main thread, either renders it or shows a
 * retry view that calls it again. A stored copy that fails to render is deleted and fetched anew.
 * When the share_enabled extra is present, a menu item hands the file to other apps through a
 * FileProvider URI.
 */
package com.bridabex.goservice.ui.pdfViewer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView

import androidx.core.content.FileProvider

import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.util.FitPolicy
import com.jakewharton.rxbinding2.view.RxView
import com.bridabex.goservice.BaseActivity
import com.bridabex.goservice.R
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.isNetworkAvailable
import com.bridabex.goservice.utils.showAlertMessage
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

/**
 * onCreate sets the link, name and target file from the intent, and downloadPdfFile and shareFile
 * read them afterwards.
 */
class PdfViewerActivity : BaseActivity() {

    private lateinit var pdfLink: String
    private lateinit var pdfName: String
    /**
     * Both flags depend only on whether the intent carries the key, and the value stored under it
     * is never read.
     */
    private var isQr = false
    private var shareEnabled = false
    private var pdfFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setChildActivity(this)
        setContentView(R.layout.activity_pdf_viewer, true, true, R.layout.toolbar_custom, false)

        setHomeButtonEnabled()

        val textViewTitle = findViewById<TextView>(R.id.toolbar_title)
        // The title is empty when no store is chosen or the chosen store has no key.
        textViewTitle.text = StoreListSingleton.chosenStoreSingleton?.storeKey?.toUpperCase() ?: ""

        // map drops the click payload, and throttleFirst lets one click through per
        // SHORT_THROTTLE_DURATION milliseconds, so a double tap calls goHome once.
        compositeDisposable.add(RxView.clicks(findViewById(R.id.toolbar_image)).map { }.throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS).subscribe {
            goHome()
        })

        compositeDisposable.add(RxView.clicks(findViewById(R.id.toolbar_title)).map { }.throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS).subscribe {
            goHome()
        })

        //Get QR pdf link from intent
        pdfLink = intent.getStringExtra("pdf_link")
        pdfName = intent.getStringExtra("pdf_name")
        // intent.extras!! throws if the intent carries no extras at all.
        isQr = intent.extras!!.containsKey("is_qr")
        shareEnabled = intent.extras!!.containsKey("share_enabled")

        //Local copy of the PDF in the app's external files dir
        val path = this.getExternalFilesDir(null).toString() + File.separator + pdfName + "-" + pdfLink.hashCode() + ".pdf"
        // The name and the link together map to one file, so two documents of one name (the QR
        // codes of two units of one make) are kept apart, and an earlier download is reused
        // without touching the network.
        pdfFile = File(path)

        if (pdfFile != null) {
            if (pdfFile!!.exists()) {
                // The stored copy is rendered with each page fitted to the view's width.
                findViewById<PDFView>(R.id.pdfView).fromFile(pdfFile)
                        .pageFitPolicy(FitPolicy.WIDTH)
                        .onError(com.github.barteksc.pdfviewer.listener.OnErrorListener {
                            // A stored file that fails to load is treated as broken: it is deleted
                            // and downloaded again.
                            pdfFile!!.delete()
                            downloadPdfFile()
                        })
                        .onLoad(com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener {
                            loadingWrapper.showContentView()
                        })
                        .load()
                // This runs as soon as load() is called, before loading completes, and onLoad
                // shows the content view again once it does.
                loadingWrapper.showContentView()
            } else {
                downloadPdfFile()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The share item is inflated only with share_enabled, and returning true still shows the
        // menu when it is empty.
        if (shareEnabled) {
            menuInflater.inflate(R.menu.share_qr_menu, menu)
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            R.id.menu_item_share -> {
                ZYLog.logButtonClick("Share")
                shareFile()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun shareFile() {
        val i = Intent(android.content.Intent.ACTION_SEND)
        var uri: Uri? = null

        // If the file does not exist, nothing happens: no chooser opens and no message is shown.
        if (pdfFile != null && pdfFile!!.exists()) {
            i.type = "application/pdf"

            // FileProvider turns the file path into a content URI under the authority packageName
            // + ".provider", and the read-permission flag lets the chosen app open it.
            uri = FileProvider.getUriForFile(activity, packageName + ".provider", pdfFile!!)
            i.putExtra(android.content.Intent.EXTRA_STREAM, uri)
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            if (isQr) {
                i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sharing QR File...")
                i.putExtra(android.content.Intent.EXTRA_TEXT, "Sharing QR File...")
            }

            startActivity(Intent.createChooser(i, "Share File"))
        }
    }

    internal fun downloadPdfFile() {
        // Without a network, an alert is shown instead and its button closes the activity.
        if (isNetworkAvailable(this)) {
            loadingWrapper.loadingView.setLoading(true)
            loadingWrapper.showLoadingView()

            // This is written on the IO thread inside map and read on the main thread in
            // subscribe, and the observeOn hop puts the write before the read.
            var downloadSuccessful = false

            if (pdfFile != null) {
                // Observable.just("") only serves to run the blocking download once on
                // Schedulers.io(), and map returns Unit.
                compositeDisposable.add(Observable.just("")
                        .map {
                            try {
                                val connection = URL(pdfLink).openConnection() as HttpURLConnection
                                // Only a 200 response is saved, while any other code, a null
                                // stream or an exception deletes the file, so onCreate does not
                                // reuse a partial copy later.
                                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                                    val stream = connection.inputStream
                                    if (stream != null) {
                                        // Both streams are closed also when the copy fails midway.
                                        stream.use { FileOutputStream(pdfFile).use { output ->
                                            val buffer = ByteArray(1024)

                                            // The loop stops when read returns -1 at the end of
                                            // the stream. For example, a 2500-byte body gives
                                            // reads of 1024, 1024 and 452 bytes and then -1, so
                                            // there are three writes.
                                            var bytesRead = stream.read(buffer)
                                            while (bytesRead > 0) {
                                                output.write(buffer, 0, bytesRead)
                                                bytesRead = stream.read(buffer)
                                            }
                                            output.flush()
                                        } }
                                        downloadSuccessful = true
                                    } else {
                                        pdfFile?.delete()
                                    }

                                } else {
                                    pdfFile?.delete()
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                                pdfFile?.delete()
                            }
                        }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe {
                            // The loading state set at the top of the method is shown again when
                            // the subscription starts.
                            loadingWrapper.loadingView.setLoading(true)
                            loadingWrapper.showLoadingView()
                        }
                        .subscribe {
                            if (downloadSuccessful) {
                                // Even after a successful copy, a file that has vanished leads to
                                // the same retry view as a failed download.
                                if (pdfFile!!.exists()) {
                                    findViewById<PDFView>(R.id.pdfView).fromFile(pdfFile)
                                            .pageFitPolicy(FitPolicy.WIDTH)
                                            .load()
                                    loadingWrapper.showContentView()
                                } else {
                                    // The lambda passed here calls downloadPdfFile again, so each
                                    // retry repeats the network check and the whole download.
                                    loadingWrapper.loadingView.set(false, getString(R.string.something_went_wrong)) { downloadPdfFile() }
                                    loadingWrapper.showLoadingView()
                                }
                            } else {
                                loadingWrapper.loadingView.set(false, getString(R.string.something_went_wrong)) { downloadPdfFile() }
                                loadingWrapper.showLoadingView()
                            }
                        }
                )
            }
        } else {
            showAlertMessage(alertDialog, getString(R.string.no_internet_connection),
                    getString(R.string.connection_error), getString(R.string.ok)) {
                finish()
            }
        }//No internet connection
    }
}
