/*
 * Builds the about screen once the host activity exists. It shows the app name, a version line, a
 * rate button, and a website button that appears only when the app_website_link resource is
 * non-empty. Tapping the version line swaps this fragment for AppEnvironmentFragment in the
 * frame_layout container. prefs is assigned in onActivityCreated, so it must not be read before
 * that call.
 */
package com.bridabex.goservice.ui.about

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.bridabex.goservice.BaseFragment
import com.bridabex.goservice.R
import com.bridabex.goservice.isDebugMode
import com.bridabex.goservice.utils.PreferenceHelper
import com.bridabex.goservice.utils.Utilities
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION
import java.util.concurrent.TimeUnit

class AboutFragment : BaseFragment() {

    lateinit var prefs : SharedPreferences

    companion object {
        fun newInstance() = AboutFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_about, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        prefs = PreferenceHelper.defaultPrefs(requireContext())

        // Version and App Name
        val isDebug = isDebugMode()
        val debug = if (isDebug) getString(R.string.debug_) else ""
        val title = getString(R.string.app_name_inside)

        requireView().findViewById<TextView>(R.id.appName).text = title

        val serviceEnv =
            " " + when (prefs.getInt("service_environment", 0)) {
        0 -> "DEV"
        1 -> "STAGING"
        2 -> "RELEASE"
        3 -> "LOCAL"
        else -> ""
    }
    val versionName = Utilities.getUtilities().getVersionName(activity)
    val versionCode = Utilities.getUtilities().getVersionCode(activity)
    // For a non-debug build with version name 2.1, code 57 and environment 2, this gives "v2.1
    // (Build 57) RELEASE". In debug mode the debug_ string is placed just before Build.
    val version = "v" + versionName + " " + "("+debug+"Build "+versionCode+")" +serviceEnv
    val message = version + getString(R.string.copyright_message)
    val tv = requireView().findViewById<TextView>(R.id.versionInfoLabel)

    tv.text=message
    tv.setOnClickListener {
        // The replace adds no back stack entry and tolerates state loss, so it still runs after
        // the activity has saved its state. AppEnvironmentFragment.backPressed returns by
        // replacing again with a new AboutFragment.
        activity?.supportFragmentManager?.beginTransaction()?.let {
            ZYLog.logSelection("Version Info Label")
            it.replace(R.id.frame_layout, AppEnvironmentFragment())
            it.commitAllowingStateLoss()
        }
    }

    // Here we check if URL has been set. We will not show the Website link if the URL is empty
    val inAppLink = getString(R.string.app_website_link)
    if (inAppLink.isNullOrEmpty()) {
        requireView().findViewById<Button>(R.id.website_link).visibility = View.GONE
    } else {
        requireView().findViewById<Button>(R.id.website_link).visibility = View.VISIBLE
        // Only the first click in each SHORT_THROTTLE_DURATION millisecond window passes through.
        // The subscription is kept in compositeDisposable rather than dropped.
        compositeDisposable.add(
            RxView.clicks(requireView().findViewById<Button>(R.id.website_link))
                .map(VoidToUnit)
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {
                    // Open app website link
                    val link = getString(R.string.app_website_link)
                    openWebPage(link)
                })
    }

    // Rate this app button
    val rateApp = String.format(getString(R.string.rate_app), title)
    val btnRateApp = requireView().findViewById<Button>(R.id.btnRateApp)
    btnRateApp.text = rateApp
    btnRateApp.setOnClickListener {
        ZYLog.logSelection("Rate App Label")
        Utilities.getUtilities().rateTheApp(activity)
    }
}

private fun openWebPage(url: String) {
    var webUrl = url
    if (!(url.startsWith("http://") || url.startsWith("https://"))) webUrl =
        "http://$webUrl"
    val webpage: Uri = Uri.parse(webUrl)
    val intent = Intent(Intent.ACTION_VIEW, webpage)
    if (intent.resolveActivity(activity?.packageManager) != null) {
        startActivity(intent)
    }
}

}
