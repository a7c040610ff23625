/*
 * Runs a support chat inside a WebView. It reads an HTML template from the app assets, fills its
 * placeholders with contact details from the launching intent plus device and app version info,
 * and loads it under a randomized base URL. A chrome client moves the loading progress bar and
 * watches console errors for a closed WebSocket, which marks the chat as ended and retitles the
 * end-chat menu item. The page's script hides the progress bar through the jsWidget bridge. That
 * console switch works only after onCreateOptionsMenu has stored the menu item, and onDestroy
 * tears the WebView down once the base activity has finished.
 */
package com.bridabex.goservice.ui.supportChat

import android.annotation.SuppressLint
import android.content.res.AssetManager
import android.os.Build
import android.os.Bundle
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.view.Menu
import android.view.MenuItem
import android.view.View.GONE
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import com.bridabex.goservice.BaseActivity
import com.bridabex.goservice.BuildConfig
import com.bridabex.goservice.R
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.Utilities
import com.bridabex.goservice.utils.showMessageWithCancel
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.UUID

class SupportChatWebViewActivity: BaseActivity() {

    /**
     * Exposed to page script as "jsWidget"; its methods are called on a WebView background thread,
     * not the UI thread.
     */
    private val widgetListener = JSWidgetListener()

    private var restaurant: String? = null
    /**
     * First item of the inflated options menu; it stays null until onCreateOptionsMenu runs.
     */
    private var menuItem: MenuItem? = null
    /**
     * Becomes true only when a closed-WebSocket error is logged while the menu item exists; it
     * lets the end-chat action leave without confirmation.
     */
    private var chatEnded: Boolean = false
    /**
     * These contact fields are filled from intent extras in loadChat and stay null for any extra
     * that is absent.
     */
    private var name: String? = null
    private var phone: String? = null
    private var email: String? = null
    private var message: String? = null

    //********************************************************************************
    // Activity Life Cycle
    //********************************************************************************

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        super.setChildActivity(this)
        setContentView(R.layout.activity_support_chat_web_view, false, true, R.layout.toolbar_custom_with_menu, false)
        setHomeButtonEnabled()

        val toolbarTitle:TextView = findViewById(R.id.toolbar_title)
        // Uses the chosen store's key in upper case, or an empty title when no store or key is
        // set.
        toolbarTitle.text = StoreListSingleton.chosenStoreSingleton?.storeKey?.toUpperCase() ?: ""

        // Runs after setContentView because loadChat looks up the WebView and progress bar by id.
        loadChat()
    }

    //********************************************************************************
    // Setup Methods
    //********************************************************************************

    //Build and show web view
    @SuppressLint("SetJavaScriptEnabled")
    private fun loadChat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote inspection of web contents is turned on only in debug builds.
            WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        }

        val bundle: Bundle? = intent.extras
        // These extra keys must match the ones the launching code puts into the intent.
        bundle?.let {
            name = bundle.getString("name")
            restaurant = bundle.getString("storeId")
            phone = bundle.getString("phoneNumber")
            email = bundle.getString("email")
            message = bundle.getString("message")
        }

        val deviceOSVersion = Build.VERSION.RELEASE
        val deviceAppVersion = Utilities.getUtilities().getVersionName(activity)

        val webView: WebView = findViewById(R.id.supportChatWebView)
        val webSettings: WebSettings = webView.settings
        webSettings.javaScriptEnabled = true

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            val webSettings: WebSettings = findViewById<WebView>(R.id.supportChatWebView).getSettings()
            webSettings.allowUniversalAccessFromFileURLs = true
        }

        var htmlPage: String? = null

        try {
            val inputStream = activity.getAssets().open("chat_support.html", AssetManager.ACCESS_BUFFER)
            val bufferedReader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
            val stringBuilder = StringBuilder()
            // readLine drops line terminators, so the template's lines are joined with no
            // separator.
            var str: String? = bufferedReader.readLine()
            while (str != null) {
                stringBuilder.append(str)
                str = bufferedReader.readLine()
            }
            htmlPage = stringBuilder.toString()
        } catch (e: IOException) {
        }
        // %s prints a null value as "null"; for example restaurant "12", OS "13" and version "2.1"
        // give "Rest: 12 - Device: 13 - AppVers: 2.1".
        val customField = String.format("Rest: %s - Device: %s - AppVers: %s", restaurant, deviceOSVersion, deviceAppVersion)

        // Placeholders are filled only when all four extras are present, matched ignoring case; if
        // any is missing, the page keeps its @ markers.
        name?.let { name ->
            email?.let { email ->
                phone?.let { phone ->
                    message?.let { message ->
                        htmlPage = htmlPage!!.replace("@name", name, true)
                        htmlPage = htmlPage?.replace("@email", email , true)
                        htmlPage = htmlPage?.replace("@phone", phone , true)
                        htmlPage = htmlPage?.replace("@custom_field1", customField , true)
                        htmlPage = htmlPage?.replace("@usermessage", message , true)
                    }
                }
            }
        }
        val display = resources.displayMetrics
        // Converts the width to dp. For example, 1080 px at density 2.625 is about 411 dp, giving
        // "initial-scale=1.0", while 1600 px at density 2.0 is 800 dp, giving "width=720".
        val dpWidth = display.widthPixels / display.density
        val viewport = if (dpWidth < 720) "initial-scale=1.0" else  "width=720"
        // Unlike the contact placeholders, @viewport is always replaced and the match is
        // case-sensitive.
        htmlPage = htmlPage!!.replace("@viewport", viewport)

        webView.settings.apply {
            domStorageEnabled = true
            useWideViewPort = true
            loadWithOverviewMode  = true
        }

        //Load the page with a unique base URL
        val header: String = "https://chat.example?" + UUID.randomUUID().toString()
        findViewById<WebView>(R.id.supportChatWebView).loadDataWithBaseURL(header, htmlPage, "text/html", "UTF-8", null)

        //Set web chrome client.
        findViewById<WebView>(R.id.supportChatWebView).webChromeClient = object: WebChromeClient() {

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                val mProgress: ProgressBar = findViewById(R.id.progressBar_webViewLoading)
                mProgress.progress = newProgress
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                val message = consoleMessage.message()
                // Only ERROR-level messages are checked, using a case-sensitive substring match on
                // the WebSocket closing text.
                if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    if (message.contains("WebSocket is already in CLOSING or CLOSED state.", false)) {
                        // If the menu has not been created yet, the event is ignored and chatEnded
                        // stays false.
                        if (menuItem != null) {
                            menuItem?.setTitle(getString(R.string.close_chat))
                            chatEnded = true
                        }
                    }
                }
                return super.onConsoleMessage(consoleMessage)
            }
        }

        findViewById<WebView>(R.id.supportChatWebView).addJavascriptInterface(widgetListener, "jsWidget")

        // With ADJUST_RESIZE, the window shrinks when the soft keyboard opens instead of being
        // covered by it.
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                //Clear the web view cache.
                findViewById<WebView>(R.id.supportChatWebView).clearCache(true)

                super.onPageFinished(view, url)
            }
        }
    }

    //********************************************************************************
    // Menu Callback Methods
    //********************************************************************************

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.support_chat_web_view_menu, menu)
        // Guards against an empty menu so getItem(0) cannot be out of range.
        if (menu.size() > 0) {
            menuItem = menu.getItem(0)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when(item.itemId) {
            R.id.action_end_chat -> {
                // Once the chat has ended, the activity leaves at once; otherwise it shows a
                // confirmation dialog whose action calls onBackPressed.
                if (chatEnded) {
                    onBackPressed()
                } else {
                    val dialog = getAlertDialog()
                    dialog.showMessageWithCancel(getString(R.string.end_chat), getString(R.string.end_chat_confirmation_message), getString(R.string.end_chat), getString(R.string.cancel)) {
                        this.onBackPressed()
                    }
                }
                true
            }
            else -> {
                // Other items, such as home, fall through to the base activity's handling.
                super.onOptionsItemSelected(item)
            }
        }

    //********************************************************************************
    // Life cycle Callback Methods
    //********************************************************************************

    override fun onDestroy() {
        super.onDestroy()

        // The WebView's children are removed first, and then destroy releases its resources after
        // the base onDestroy has run.
        findViewById<WebView>(R.id.supportChatWebView).removeAllViews()
        findViewById<WebView>(R.id.supportChatWebView).destroy()
    }

    //********************************************************************************
    // Helper Methods
    //********************************************************************************

    inner class JSWidgetListener {

        /**
         * Bridge methods run off the UI thread, so hiding the progress bar is posted to the UI
         * thread.
         */
        @JavascriptInterface
        fun pageLoaded() {
            activity.runOnUiThread(object: Runnable {
                override fun run() {
                    val webViewLoaderProgressBar: ProgressBar = findViewById(R.id.progressBar_webViewLoading)
                    webViewLoaderProgressBar.visibility = GONE
                }
            })
        }

        /**
         * The page script can call connected and disconnected through jsWidget, but the activity
         * does nothing in response.
         */
        @JavascriptInterface
        fun connected() {

        }

        @JavascriptInterface
        fun disconnected() {

        }
    }
}
