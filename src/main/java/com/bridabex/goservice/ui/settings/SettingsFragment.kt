/*
 * Shows the top-level settings list and sends each row to its own screen. onActivityCreated adds
 * throttled click streams to the inflated view, logging each row's title before it navigates. It
 * also labels the location row with the stored facility type. In debug builds where isBohaBrand()
 * is false, an environment picker stores the chosen index, ends the user session and restarts the
 * app from the splash screen.
 */
package com.bridabex.goservice.ui.settings

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.jakewharton.rxbinding2.view.clicks
import com.bridabex.goservice.BaseApp
import com.bridabex.goservice.BaseFragment
import com.bridabex.goservice.R
import com.bridabex.goservice.isDebugMode
import com.bridabex.goservice.ui.settings.locationSettings.LocationSettingsActivity
import com.bridabex.goservice.ui.splash.SplashActivity
import com.bridabex.goservice.ui.uiComponents.SettingsRowButton
import com.bridabex.goservice.utils.PreferenceHelper
import com.bridabex.goservice.utils.UserUtils
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.clearAllActivitiesAndStart
import com.bridabex.goservice.utils.getFacilityType
import com.bridabex.goservice.utils.isBohaBrand
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION
import java.util.concurrent.TimeUnit

class SettingsFragment : BaseFragment() {

    companion object {
        fun newInstance() = SettingsFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    /**
     * This runs after the view is created, so requireView() returns the layout inflated in
     * onCreateView.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        compositeDisposable.add(
            requireView().findViewById<SettingsRowButton>(R.id.device_settings_button).clicks().throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS).subscribe {
                ZYLog.logSelection(requireView().findViewById<SettingsRowButton>(R.id.device_settings_button).title)
                startActivity(Intent(activity, DeviceSettingsActivity::class.java))
            }
        )

        // The location_settings string is a format pattern, and the stored facility type fills its
        // placeholder.
        requireView().findViewById<SettingsRowButton>(R.id.location_settings_button).title = String.format(getString(R.string.location_settings), PreferenceHelper.defaultPrefs(requireContext()).getFacilityType())
        compositeDisposable.add(requireView().findViewById<SettingsRowButton>(R.id.location_settings_button).clicks().throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS).subscribe {
            ZYLog.logSelection(requireView().findViewById<SettingsRowButton>(R.id.location_settings_button).title)
            startActivity(Intent(activity, LocationSettingsActivity::class.java))
        })

        // The environment row is shown and its clicks subscribed only in this case. Otherwise the
        // row is hidden with GONE and no click stream is created.
        if (isDebugMode() && !isBohaBrand()) {
            //change environment button
            requireView().findViewById<SettingsRowButton>(R.id.change_environment_button).visibility = View.VISIBLE

            compositeDisposable.add(requireView().findViewById<SettingsRowButton>(R.id.change_environment_button).clicks().throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS).subscribe {
                ZYLog.logSelection(requireView().findViewById<SettingsRowButton>(R.id.change_environment_button).title)
                // A click can arrive after the fragment detaches, so the dialog is built only
                // while both context and activity are present.
                if (context != null && activity != null) {
                    // The stored environment is this array's index: development 0, staging 1,
                    // production 2, local 3. Reordering the entries changes what already-stored
                    // values mean.
                    val environmentArray = arrayOf(getString(R.string.development), getString(R.string.staging), getString(R.string.production), getString(R.string.local))

                    val prefHelper = PreferenceHelper.defaultPrefs(requireContext())
                    val builder = AlertDialog.Builder(requireContext())
                    builder.setTitle(getString(R.string.choose_environment))

                    // With no stored value the dialog preselects index 1, staging. Picking
                    // production, for example, stores 2 under service_environment before the
                    // session is cleared.
                    builder.setSingleChoiceItems(environmentArray, prefHelper.getInt("service_environment", 1)) { dialogInterface, i ->
                        prefHelper.edit().putInt("service_environment", i).apply()

                        //logout and force sign back in
                        UserUtils.deleteUserSession(prefHelper)
                        // The splash screen starts with signed_out_action set to true and all
                        // other activities cleared. This forces a fresh sign-in against the new
                        // environment.
                        val intent = Intent(activity, SplashActivity::class.java)
                        intent.putExtra("signed_out_action", true)
                        clearAllActivitiesAndStart(requireContext(), intent)

                        //refresh data for all repositories
                        activity?.let { (it.application as BaseApp).initializeAppRepositories() }

                        dialogInterface.dismiss()
                    }
                    builder.show()
                }
            })
        } else {
            //change environment button
            requireView().findViewById<SettingsRowButton>(R.id.change_environment_button).visibility = View.GONE
        }
    }
}
