/*
 * Shows a license agreement in a WebView and lets the user accept it, cancel it, or share it as a
 * PDF. The intent extras read in onCreate set the fields that every later action uses, and
 * viewOnly switches the screen to read-only. Accepting posts the version and store numbers to a
 * service, saves the returned version in prefs and finishes with RESULT_OK. Cancelling asks for
 * confirmation and finishes with RESULT_CANCELED. Sharing reuses a PDF cached in the app's
 * external files directory, named by version, or downloads it first.
 */
package com.bridabex.goservice.ui.licenseAgreement

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.FileProvider

import com.jakewharton.rxbinding2.view.clicks
import com.bridabex.goservice.BaseActivity
import com.bridabex.goservice.BaseApp
import com.bridabex.goservice.R
import com.bridabex.goservice.data.network.GoVentoryService
import com.bridabex.goservice.data.response.ApproveLicenseResponse
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.appear
import com.bridabex.goservice.utils.dismissDialog
import com.bridabex.goservice.utils.isNetworkAvailable
import com.bridabex.goservice.utils.showAlertMessage
import com.bridabex.goservice.utils.showMessageWithCancel
import com.bridabex.goservice.utils.interceptors.CustomInterceptor
import com.bridabex.goservice.utils.interceptors.LoggingLocalInterceptor
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The caller learns the outcome from the result code: RESULT_OK after the service accepts, or
 * RESULT_CANCELED when the user picks sign out.
 */
class LicenseAgreementActivity : BaseActivity() {

    private var menuItem: MenuItem? = null
    /**
     * One URL serves two uses: the embedded viewer loads it for display, and downloadPdfFile
     * fetches the raw file from it for sharing.
     */
    private var licenseAgreementURL: String? = null
    /**
     * The version names the cached PDF and is sent as "version" when accepting;
     * acceptLicenseAgreement dereferences it with !!, so accepting throws when the extra was
     * missing.
     */
    private var licenseAgreementVersion: String? = null
    /**
     * When true, the accept and share menu is not inflated and the cancel button reads "done", so
     * the screen can only be left.
     */
    private var viewOnly = false

    /**
     * The share branch of onOptionsItemSelected assigns this before calling downloadPdfFile or
     * shareLicenseAgreement, and both read it; while it is null, neither writes nor shares a file.
     */
    var licenseAgreementFile: File? = null

    private lateinit var subvRetrofitInstanceWithInterceptor: Retrofit
    private lateinit var subvOkHttpClientWithInterceptorBuilder:OkHttpClient.Builder
    private lateinit var subvOkHttpClientWithInterceptor: OkHttpClient

    /**
     * The token is handed both to CustomInterceptor and as an explicit argument of the approval
     * call.
     */
    private var subvToken = ""

    /**
     * The list is sent as "stores" in the approval body; it stays empty when the extra is absent.
     */
    var storeNumbers = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setChildActivity(this)
        setContentView(R.layout.activity_license_agreement, true, true, R.layout.toolbar_license_agreement,false)

        intent.extras?.let {
            licenseAgreementURL = it.getString("license_agreement_url")
            licenseAgreementVersion = it.getString("license_agreement_version")
            // The !! throws when extras exist but lack this key.
            subvToken = it.getString("temp_subv_token")!!
            viewOnly = it.getBoolean("viewOnly")

            if (it.containsKey("stores_list")) {
                // A key that is present but holds null still yields an empty list.
                storeNumbers = it.getStringArrayList("stores_list") ?: ArrayList()
            }
        }

        if (viewOnly) {
            findViewById<TextView>(R.id.cancel_button).setText(R.string.done)
        }

        // throttleFirst passes the first tap in each SHORT_THROTTLE_DURATION window and drops the
        // rest, so a double tap opens one confirmation dialog rather than two.
        compositeDisposable.add(findViewById<TextView>(R.id.cancel_button).clicks()
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {
                    cancelAction()
                })

        findViewById<WebView>(R.id.webView)
                .settings.apply {
                    javaScriptEnabled = true
                    loadWithOverviewMode = true
                    useWideViewPort = true
                    builtInZoomControls = true
                    javaScriptEnabled = true
                }


        // Once a page finishes, the progress bar is swapped for the WebView; with no URL loaded
        // this never fires and the spinner stays.
        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                findViewById<ProgressBar>(R.id.progressBar_webViewLoading).visibility = View.GONE
                findViewById<WebView>(R.id.webView).visibility = View.VISIBLE

                loadingWrapper.showContentView()
            }
        }

        // Render the PDF through the Google Docs viewer
        if (licenseAgreementURL != null && !licenseAgreementURL!!.isBlank()) {
            // The parsed agreement URL is appended as the viewer's url query parameter, and the
            // WebView loads the viewer page rather than the PDF itself.
            findViewById<WebView>(R.id.webView).loadUrl("https://docs.google.com/gview?embedded=true&url=" + Uri.parse(licenseAgreementURL))

        }



    }

    /**
     * Back goes through the same sign-out confirmation instead of simply closing the screen.
     */
    override fun onBackPressed() {
        cancelAction()
    }

    private fun cancelAction() {
        val alertDialog = AlertDialog.Builder(this).create()
        alertDialog.setTitle(getString(R.string.cancel_license_agreement))
        alertDialog.setMessage(String.format(getString(R.string.by_cancelling_you_will_be_signed_out), getString(R.string.app_name_inside)))
        // Only the positive button ends the screen; the neutral button just closes the dialog and
        // leaves the agreement shown.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.sign_out)) { _, _ ->
            setResult(Activity.RESULT_CANCELED, null)
            finish()
        }
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.cancel)) { _, _ ->
        }
        alertDialog.show()
    }

    /**
     * Returning true keeps the options menu enabled even when viewOnly leaves it empty.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (!viewOnly) {
            menuInflater.inflate(R.menu.menu_license_agreement, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_accept -> {
                // Accepting takes a second, explicit confirmation; the service call is made only
                // from this dialog's positive action.
                showMessageWithCancel(getAlertDialog(),
                        getString(R.string.accept_license_agreement),
                        getString(R.string.confirm_read_accepted_license),
                        getString(R.string.read_and_accepted),
                        getString(R.string.cancel)) {
                    acceptLicenseAgreement()
                }
            }
            R.id.action_share -> {

                // The version is part of the name, e.g. version "3" gives
                // ".../GoServOp_LicnseAgrmt3.pdf", so each version is cached once and reused
                // offline; a null version produces "...Agrmtnull.pdf".
                licenseAgreementFile = File(getExternalFilesDir(null).toString()
                        + File.separator + "GoServOp_LicnseAgrmt" + licenseAgreementVersion + ".pdf")

                // Check if file is already downloaded
                if (licenseAgreementFile!!.exists()) {
                    shareLicenseAgreement()

                } else {
                    downloadPdfFile()
                }
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
        return true
    }

    /**
     * Nothing happens unless the file exists; the content URI comes from FileProvider with
     * authority "<package>.provider", and the read-permission flag lets the chosen app open it.
     */
    internal fun shareLicenseAgreement() {
        val intent = Intent(Intent.ACTION_SEND)

        licenseAgreementFile?.let {
            if (it.exists()) {
                intent.type = "application/pdf"
                val uri = FileProvider.getUriForFile(activity, "$packageName.provider", it)
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.putExtra(Intent.EXTRA_SUBJECT, "Sharing License Agreement File...")
                intent.putExtra(Intent.EXTRA_TEXT, "Sharing License Agreement File...")
                startActivity(Intent.createChooser(intent, "Share File"))
            }
        }
    }

    // Download PDF file from server
    internal fun downloadPdfFile() {
        // Without a network, the alert's OK button finishes the whole activity, not just the
        // dialog.
        if (isNetworkAvailable(this)) {
            appear(pDialog, getString(R.string.loading_))
            // This flag is set inside map on an io thread and read in the subscriber on the main
            // thread; it is the only signal of success passed between them.
            var downloadSuccessful = false
            licenseAgreementFile?.let { licenseAgreeFile ->

                compositeDisposable.add(Observable.just("")
                        .map {
                            try {
                                val url = URL(licenseAgreementURL)
                                val c = url.openConnection() as HttpURLConnection

                                // Only status 200 counts; any other code deletes the target file,
                                // so a stale or partial copy is not taken as cached later.
                                if (c.responseCode == 200) {
                                    val inputStream = c.inputStream
                                    if (inputStream != null) {
                                        val fos = FileOutputStream(licenseAgreeFile)
                                        // The body is copied in 1024-byte chunks until read
                                        // returns -1 at end of stream.
                                        val buffer = ByteArray(1024)
                                        var len1 = inputStream.read(buffer)
                                        while (len1 > 0) {
                                            fos.write(buffer, 0, len1)
                                            len1 = inputStream.read(buffer)
                                        }
                                        fos.flush()
                                        fos.close()
                                        inputStream.close()
                                        downloadSuccessful = true
                                    } else {
                                        licenseAgreeFile.delete()
                                    }

                                } else {
                                    licenseAgreeFile.delete()
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                                // Deleting on any exception keeps a half-written file from passing
                                // the exists() check in the share branch next time.
                                licenseAgreeFile.delete()
                            }
                        }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe {
                            // This shows the loading dialog again, though it was already shown
                            // before the download was built.
                            appear(pDialog, getString(R.string.loading_))
                        }
                        .subscribe {

                            // On success the dialog is dismissed and the file shared if present;
                            // otherwise a dialog offers retry, which reruns downloadPdfFile with
                            // the same file.
                            if (downloadSuccessful) {
                                dismissDialog(pDialog)
                                if (licenseAgreeFile.exists()) {
                                    shareLicenseAgreement()
                                } else {
                                    with(AlertDialog.Builder(this).create()) {
                                        setTitle(getString(R.string.unable_to_share))
                                        setMessage(getString(R.string.unable_to_share_license_agreement))
                                        setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.retry)) { _, _ ->
                                            downloadPdfFile()
                                        }
                                        setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.cancel)) { _, _ ->
                                        }
                                        show()
                                    }
                                }
                            } else {
                                with(AlertDialog.Builder(this).create()) {
                                    setTitle(getString(R.string.unable_to_share))
                                    setMessage(getString(R.string.unable_to_share_license_agreement))
                                    setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.retry)) { _, _ ->
                                        downloadPdfFile()
                                    }
                                    setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.cancel)) { _, _ ->
                                    }
                                    show()
                                }
                            }

                        }
                )
            }

        } else {
            showAlertMessage(getAlertDialog(), getString(R.string.no_internet_connection), getString(R.string.connection_error), getString(R.string.ok)){
                finish()
            }

        }
    }

    private fun acceptLicenseAgreement() {

    // The client applies a network logging interceptor, full-body HTTP logging and
    // CustomInterceptor, which receives prefs, the temporary token and the app name.
    subvOkHttpClientWithInterceptorBuilder =
            OkHttpClient.Builder()
                    .readTimeout(30, TimeUnit.SECONDS)
                    .addNetworkInterceptor(LoggingLocalInterceptor())
                    .addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
                    .addInterceptor(CustomInterceptor(prefs, applicationContext, subvToken, getString(R.string.app_name)))


        // The builder passes through BaseApp.enableTls12OnPreLollipop before build, and the
        // resulting client serves both Retrofit instances.
        subvOkHttpClientWithInterceptor =
                (activity.application as BaseApp).enableTls12OnPreLollipop(subvOkHttpClientWithInterceptorBuilder)
                        .build()

        subvRetrofitInstanceWithInterceptor =
                Retrofit.Builder()
                        .baseUrl(BaseApp.getServiceUrl(prefs))
                        .client(subvOkHttpClientWithInterceptor)
                        .addConverterFactory(GsonConverterFactory.create())
                        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                        .build()

        // The approval call uses this instance, whose base URL comes from BaseApp.getGoVentoryUrl
        // with prefs and a fallback address.
        val SubvRetrofitInstance = Retrofit.Builder()
                .client(subvOkHttpClientWithInterceptor)
                .baseUrl(BaseApp.getGoVentoryUrl(prefs, "https://orders.example/storeservice/inventory/"))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()

        /* Initiate Service */
        val publishSubject =
                PublishSubject.create<Observable<ApproveLicenseResponse>>()
        val apiSubvService = SubvRetrofitInstance.create(GoVentoryService::class.java)
        // The subscriber must be attached before onNext below, because a PublishSubject does not
        // replay; an observable emitted earlier would never be subscribed and the request never
        // sent.
        compositeDisposable.add(
            publishSubject.subscribe { observable ->
               observable
                       .subscribeOn(Schedulers.newThread())
                       .observeOn(AndroidSchedulers.mainThread())
                       .subscribe(object : DisposableObserver<ApproveLicenseResponse>() {
                           // On success the returned version is stored under
                           // "license_agreement_version", and the screen closes with RESULT_OK.
                           override fun onNext(approveLicenseResponse: ApproveLicenseResponse) {
                               ZYLog.log("Accept License Agreement Service Success")
                               prefs.edit().putString("license_agreement_version", approveLicenseResponse.version).apply()

                                   setResult(Activity.RESULT_OK, null)
                                   finish()
                           }

                           // On error only the loading dialog is dismissed; the user stays on the
                           // agreement and can accept again.
                           override fun onError(e: Throwable) {
                               ZYLog.log("Accept License Agreement Service Error")
                               dismissDialog(pDialog)
                           }

                           override fun onComplete() {

                           }
                       })
           }
        )

           // The request body holds "version" from the extras, which throws here if it is null,
           // and "stores" as the list of store numbers.
           val sendArgs = hashMapOf<String, Any>()
            sendArgs["version"] = licenseAgreementVersion!!
            sendArgs["stores"] = storeNumbers

            // call service
            ZYLog.log("Accept License Agreement Service Called")
            appear(pDialog, getString(R.string.loading_))
            // The approval request runs only once this observable reaches the subscriber above,
            // which subscribes on a new thread and handles results on the main thread.
            publishSubject.onNext(apiSubvService.userApprovedLicenseAgreement(subvToken, sendArgs))
    }

    /**
     * The WebView's children are removed before destroy() releases it; pDialog is dismissed so it
     * cannot outlive the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        pDialog.dismiss()
        findViewById<WebView>(R.id.webView).removeAllViews()
        findViewById<WebView>(R.id.webView).destroy()
    }
}
