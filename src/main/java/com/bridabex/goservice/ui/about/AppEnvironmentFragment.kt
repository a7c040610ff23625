/*
 * Shows a plain-text diagnostics report, built once in onActivityCreated. It lists the app name,
 * version, build and flavor, the chosen store, the current date, time zone and locale, device and
 * OS details, battery level, heap use, and the grant state of three permissions. Lines are
 * appended in order to the utils StringBuilder, and the result is placed in a single TextView.
 * backPressed is the way back: it swaps a new AboutFragment into frame_layout, mirroring how
 * AboutFragment opened this screen.
 */
package com.bridabex.goservice.ui.about

import android.Manifest
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.BatteryManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bridabex.goservice.BaseFragment
import com.bridabex.goservice.R
import com.bridabex.goservice.utils.PreferenceHelper
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.StringBuilder
import com.bridabex.goservice.utils.Utilities
import com.bridabex.goservice.utils.getFacilityType
import com.bridabex.goservice.utils.longDateFormatter
import com.bridabex.goservice.utils.permissions.PermissionUtils
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class AppEnvironmentFragment : BaseFragment() {

    companion object {
        fun newInstance() = AppEnvironmentFragment()
    }

    lateinit var prefs : SharedPreferences

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_app_environment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        prefs = PreferenceHelper.defaultPrefs(requireContext())

        val sb = StringBuilder()
        sb.appendString(getString(R.string.name__) + getString(R.string.app_name_inside) + "\n")
        sb.appendString(getString(R.string.version__) + Utilities.getUtilities().getVersionName(context) + "\n")
        sb.appendString(getString(R.string.build__) + Utilities.getUtilities().getVersionCode(context) + "\n")
        sb.appendString(getString(R.string.kind__) + Utilities.getUtilities().getAppBuildFlavor(context) + "\n")
        sb.appendString("\n")
        // When no store has been chosen, the singleton yields null. The line then shows the
        // facility type followed by the no-current-store text instead of a store number.
        val chosenStore = StoreListSingleton.getChosenStoreSingleton()?.let {
            getFacilityType(prefs) + " " + it.storeNumber
            } ?: kotlin.run {
            getFacilityType(prefs) + " " + getString(R.string._no_current_store_)
        }
        sb.appendString(chosenStore + "\n")
        sb.appendString(getString(R.string.date__) + longDateFormatter.format(Date()) + "\n")
        TimeZone.getDefault().let {
            // Prints the zone id plus its short standard-time name; passing false asks for the
            // name without daylight saving.
            sb.appendString(
                    getString(R.string.time_zone__) + it.id + " (" + it.getDisplayName(false, TimeZone.SHORT) + ")\n")
        }
        Locale.getDefault().let {
            sb.appendString(getString(R.string.locale__) + it.toString() + "\n")
            sb.appendString(getString(R.string.language__) + it.displayLanguage + "\n")
        }
        sb.appendString("\n")
        sb.appendString(getString(R.string.android__) + Utilities.getUtilities().deviceSystemVersion() + "\n")
        sb.appendString(getString(R.string.device_name__) + Utilities.getUtilities().getDeviceName(false) + "\n")
        sb.appendString(getString(R.string.model__) + Utilities.getUtilities().deviceModel() + "\n")
        sb.appendString(getString(R.string.battery_level__) + "${getBatteryLevel()}%" + "\n")
        Runtime.getRuntime().apply {
            // Both figures are bytes for this process's runtime. Used memory is the currently
            // allocated heap minus its free part, and the heap size is the allocated total, not
            // the maximum.
            sb.appendString(getString(R.string.memory__) + "${totalMemory() - freeMemory()}" + "\n")
            sb.appendString(getString(R.string.vm_heap_size__) + "${totalMemory()}" + "\n")
        }
        sb.appendString("\n")
        sb.appendFormat("Can Send Email: %s\n", getString(R.string.yes))

        // Each permission line shows authorized or denied from a check made now, so the report
        // reflects grants at the moment the screen is built.
        sb.appendString(getString(R.string.calendar_events__) + (if (PermissionUtils.isPermissionGranted(activity, Manifest.permission.WRITE_CALENDAR)) getString(R.string.authorized) else getString(R.string.denied)) + "\n")
        sb.appendString(getString(R.string.camera__) + (if (PermissionUtils.isPermissionGranted(activity, Manifest.permission.CAMERA)) getString(R.string.authorized) else getString(R.string.denied)) + "\n")
        sb.appendString(getString(R.string.external_storage__) + (if (PermissionUtils.isPermissionGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) getString(R.string.authorized) else getString(R.string.denied)) + "\n")

        requireView().findViewById<TextView>(R.id.textView).text = sb.toString()
    }

    /**
     * Returns the battery charge as a whole percentage, or -1 when there is no activity or the
     * battery intent lacks usable extras.
     */
    private fun getBatteryLevel(): Int {
        activity?.let {
            // Registering a null receiver only reads the last sticky ACTION_BATTERY_CHANGED
            // broadcast and leaves nothing registered to undo later.
            val batteryIntent: Intent = it.registerReceiver(
                    null,
                    IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            )!!
            val level: Int = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale: Int = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)

            // Missing or zero values leave the level unknown
            if (level == -1 || scale == -1 || scale.toFloat() == 0.0f) {
                return -1
            }

            // Level 3 on a scale of 4 gives 0.75 times 100, so 75. The float result is truncated
            // toward zero, so 45.6 would show as 45.
            return ((level.toFloat() / scale.toFloat()) * 100.0f).toInt()
        }
        return -1
    }

    fun backPressed() {
        activity?.supportFragmentManager?.beginTransaction()?.let {
            it.replace(R.id.frame_layout, AboutFragment())
            it.commitAllowingStateLoss()
        }
    }
}
