/*
 * Shows the web page passed in the "webPageURL" argument inside a WebView, with a progress bar and
 * a chat menu action. When the finished page is the knowledge-base URL and the brand check is
 * false, a GoVentory sign-in runs. Its token is stored in shared preferences, and loadWebPage
 * reloads the page with StoreKey, appName and Token headers. The `retried` flag decides whether a
 * later knowledge-base finish requests a token again or shows the not-available text. `prefs` and
 * `url` are set in onActivityCreated, so loadWebPage and getGoVentoryToken depend on that having
 * run first.
 */
package com.bridabex.goservice.ui.helpsupport

import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import com.freshchat.consumer.sdk.ConversationOptions
import com.freshchat.consumer.sdk.Freshchat
import com.freshchat.consumer.sdk.FreshchatCallbackStatus
import com.freshchat.consumer.sdk.UnreadCountCallback
import com.bridabex.goservice.BaseApp
import com.bridabex.goservice.BaseFragment
import com.bridabex.goservice.R
import com.bridabex.goservice.data.network.GoVentoryService
import com.bridabex.goservice.data.response.GoVentorySignInResponse
import com.bridabex.goservice.ui.supportChat.SupportChatActivity
import com.bridabex.goservice.utils.PreferenceHelper
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.isBohaBrand
import com.bridabex.goservice.utils.showAlertMessage
import com.bridabex.goservice.utils.showSnack

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

/**
 * A simple [BaseFragment] subclass.
 */
class HelpSupportFragment : BaseFragment() {


    /**
     * Assigned in onActivityCreated; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences
    private var url: String? = null
    /**
     * Becomes true only when the user taps Retry in the error dialog. After that, error dialogs
     * stop and a knowledge-base finish shows the not-available text.
     */
    private var retried = false
    /**
     * Stays 0 until the Freshchat callback arrives; the chat menu action reads it to pick a
     * destination.
     */
    private var unreadMessagesCount: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs once per fragment creation; nothing in this class refreshes the count later.
        refreshUnreadCount()
    }

    private fun refreshUnreadCount() {
        val applicationContext = BaseApp.appContext
        // With no app context the count stays 0, so the chat action opens SupportChatActivity.
        if (applicationContext != null) {
            val freshchat = Freshchat.getInstance(applicationContext)
            freshchat.getUnreadCountAsync(object : UnreadCountCallback {
                // The status is not checked; whatever count the callback delivers is stored.
                override fun onResult(callbackStatus: FreshchatCallbackStatus, count: Int) {
                    unreadMessagesCount = count;
                }
            });
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true)
        return wrap(requireContext(), R.layout.fragment_help_support)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // JavaScript on; overview mode plus wide viewport fit the page to the screen width;
        // built-in zoom is enabled.
        requireView().findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        requireView().findViewById<WebView>(R.id.webView).settings.loadWithOverviewMode = true
        requireView().findViewById<WebView>(R.id.webView).settings.useWideViewPort = true
        requireView().findViewById<WebView>(R.id.webView).settings.builtInZoomControls = true;
        requireView().findViewById<WebView>(R.id.webView).webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                requireView().findViewById<ProgressBar>(R.id.progressBar_webViewLoading).progress = newProgress
                // This compares the `url` field, not the page being loaded. For the knowledge-base
                // URL the bar is left alone, because onPageFinished chooses between content and
                // the not-available text.
                if (newProgress >= 100) {
                    if (!url.equals(getString(R.string.knowledge_base_url), true)) {
                        requireView().findViewById<ProgressBar>(R.id.progressBar_webViewLoading).visibility  = View.GONE;
                        loadingWrapper.showContentView();
                    }
                }
                else {
                    // Any progress below 100 shows the bar again, for example on a reload after
                    // the token arrives.
                    requireView().findViewById<ProgressBar>(R.id.progressBar_webViewLoading).visibility = View.VISIBLE;
                }
            } 
        }
        val webClient = object: WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // Here `url` is the finished page's parameter, which shadows the field; the match
                // ignores case.
                if (url.equals(getString(R.string.knowledge_base_url), true) && !isBohaBrand()) {
                    // A finish after Retry shows the not-available text and hides the WebView,
                    // with no further token request.
                    if (retried) {
                        requireView().findViewById<ProgressBar>(R.id.progressBar_webViewLoading).visibility = View.GONE;
                        loadingWrapper.showContentView();
                        requireView().findViewById<TextView>(R.id.notAvailableText).visibility = View.VISIBLE;
                        requireView().findViewById<WebView>(R.id.webView).visibility = View.GONE;
                    } else {
                        // The token request reloads the page from its success handler.
                        getGoVentoryToken();
                    }
                } else {
                    // Any other page: hide the bar and the text, and show the WebView.
                    requireView().findViewById<ProgressBar>(R.id.progressBar_webViewLoading).visibility  = View.GONE;
                    requireView().findViewById<TextView>(R.id.notAvailableText).visibility = View.GONE;
                    requireView().findViewById<WebView>(R.id.webView).visibility = View.VISIBLE
                    loadingWrapper.showContentView();
                }
            }

        }

        requireView().findViewById<WebView>(R.id.webView).webViewClient = webClient

    }






    // Clears the WebView and reloads the page after a configuration change.
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Stops the current load and blanks the view, then reloads through loadWebPage so the
        // headers are sent again. Below API 18, clearView also runs.
        requireView().findViewById<WebView>(R.id.webView).stopLoading()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            requireView().findViewById<WebView>(R.id.webView).clearView()
            requireView().findViewById<WebView>(R.id.webView).loadUrl("about:blank")
        } else {
            requireView().findViewById<WebView>(R.id.webView).loadUrl("about:blank")
        }
        loadWebPage();
    }


    /**
     * The headers always hold StoreKey and appName; a Token header is added only when the stored
     * token is non-empty.
     */
    internal fun loadWebPage() {
        var token: String? = null
        if (requireView().findViewById<WebView>(R.id.webView) != null) {
            if (context != null) {
                // Reads the value that getGoVentoryToken's onNext writes.
                token = prefs.getString("goventory_token", null)
            }
            val storeKey = StoreListSingleton.getStoreNumber()

            val map = hashMapOf<String, String>("StoreKey" to storeKey, "appName" to "goservice")
            if (!token.isNullOrEmpty()) {
                map["Token"] = token
            }
            if (!map.isEmpty()) {
                requireView().findViewById<WebView>(R.id.webView).loadUrl(url, map)
            } else {
                requireView().findViewById<WebView>(R.id.webView).loadUrl(url)
            }
        }
    }


    /**
     * Sets `url` and `prefs` here; the first load happens only when the argument was present.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        url = arguments?.getString("webPageURL")
        prefs = PreferenceHelper.defaultPrefs(requireContext());
        if (url != null) {
            loadWebPage();
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        // The Boha brand gets the transparent menu instead of the help support menu.
        if (isBohaBrand()) {
            menuInflater.inflate(R.menu.menu_transparent, menu)
        } else {
            menuInflater.inflate(R.menu.help_support_menu, menu)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_chat -> {
                // With unread messages, Freshchat conversations open filtered to the
                // "goservicemain" tag; a null context shows a snackbar instead. With no unread
                // messages, SupportChatActivity opens.
                if (unreadMessagesCount > 0) {
                    val conversationOptions = ConversationOptions()
                    conversationOptions.filterByTags(listOf("goservicemain"), null)
                    context?.let { Freshchat.showConversations(it, conversationOptions) } ?: requireView().findViewById<WebView>(R.id.webView).showSnack(getString(R.string.something_went_wrong))
                } else {
                    startActivity(Intent(activity, SupportChatActivity::class.java));
                }
                // Returning true marks the chat action as handled.
                true
            }
            else ->
                super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the WebView once the fragment's view is torn down.
        requireView().findViewById<WebView>(R.id.webView).destroy()
    }

    /**
     * The PublishSubject is subscribed before onNext pushes the request, because it does not
     * replay earlier items. The inner observable runs on a new thread and delivers on the main
     * thread. Both disposables go into compositeDisposable.
     */
    internal fun getGoVentoryToken() {
        // Requires an attached fragment, since a null activity makes this non-null cast throw.
        val app: BaseApp = activity?.application as BaseApp
        val retrofit = app.getGoVentoryRetrofitClient()
        val defaultPostRequest: PublishSubject<Observable<GoVentorySignInResponse>> = PublishSubject.create<Observable<GoVentorySignInResponse>>()
        val service = retrofit.create(GoVentoryService::class.java)
        compositeDisposable.add(defaultPostRequest.subscribe({ objectObservable ->
            compositeDisposable.add(objectObservable
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(object : DisposableObserver<GoVentorySignInResponse>() {
                        override fun onComplete() {
                        }

                        override fun onNext(successResponse: GoVentorySignInResponse) {
                            // A null result stores a null token, so loadWebPage then sends no
                            // Token header.
                            prefs.edit().putString("goventory_token", successResponse.result?.token).apply();
                            loadWebPage()
                        }

                        override fun onError(error: Throwable) {
                            // On the first failure a dialog offers Retry. The tap sends a new
                            // request, then sets `retried`, and that request completes
                            // asynchronously afterwards.
                            if (!retried) {
                                ZYLog.log("Get getGoVentoryToken Service Error")
                                showAlertMessage(alertDialog, getString(R.string.no_internet_connection), getString(R.string.app_name_inside), "Retry", false) {
                                    getGoVentoryToken()
                                    retried = true
                                }
                            }
                        }
                    }))
        }))

        // Credentials come from prefs, each defaulting to an empty string when missing.
        val signInParams = hashMapOf<String, String>("storeKey" to StoreListSingleton.getStoreNumber())

        var userName = prefs.getString("partner_id_text", "")
        signInParams["userName"] = userName
        var password = prefs.getString("password_text", "")
        signInParams["password"] = password
        var accessCode = prefs.getString("access_code_text", "")
        signInParams["accessCode"] = accessCode


        // Pushing the request into the subject triggers the subscription above, which performs the
        // sign-in.
        defaultPostRequest.onNext(service.loginGoVentory(signInParams.toMap()))
    }

    companion object {
        /**
         * Stores the URL under "webPageURL", the key that onActivityCreated reads.
         */
        fun newInstance(url: String): HelpSupportFragment {
            val args = Bundle()
            val fragment = HelpSupportFragment()
            args.putString("webPageURL", url)
            fragment.arguments = args
            return fragment
        }

    }

}
