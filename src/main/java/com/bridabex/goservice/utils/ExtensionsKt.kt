/*
 * Gathers app-wide helpers as top-level and extension functions. They cover number formatting and
 * parsing, dialogs, snackbars and toasts, Glide image loading, fragment transactions, device and
 * network checks, diagnostic log headers, preference-driven labels, an update prompt, badge counts
 * and relaying image picker results. Several helpers read strings through the app-wide context in
 * getString, so they work without an activity but need BaseApp to hold a context. The functions
 * under @JvmName near the end repeat earlier helpers in a second call form, with the receiver and
 * a plain argument swapped, and delegate straight to them.
 */
@file:JvmName("ExtensionsKt")

package com.bridabex.goservice.utils

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.LayerDrawable
import android.hardware.fingerprint.FingerprintManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.text.Editable
import android.text.Html
import android.text.Spanned
import android.text.TextWatcher
import android.util.Patterns
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.LayoutRes
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar
import com.bridabex.goservice.BaseActivity
import com.bridabex.goservice.BaseApp
import com.bridabex.goservice.R
import com.bridabex.goservice.data.network.AppErrorConverter
import com.bridabex.goservice.ui.uiComponents.BadgeDrawable

import de.hdodenhof.circleimageview.CircleImageView

import java.math.BigDecimal
import java.text.DecimalFormat
import java.util.TimeZone

/********************************************************
 *
 * invoke callback when edittext text changes
 *
 * ****************************************************/
fun EditText.onTextChanged(onTextChanged: (String) -> Unit) =
    addTextChangedListener(object : TextWatcher {
        // Fires on every edit with the whole current text, not just the changed range; a null
        // CharSequence becomes the text "null" through Kotlin's nullable toString.
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) =
            onTextChanged.invoke(s.toString())

        // The before and after hooks are left empty, so only the during-change callback reaches
        // the caller.
        override fun afterTextChanged(editable: Editable?) {}

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    })

/*********************************************************
 *
 * display snackbar
 *
 * *******************************************************/
fun showSnack(view: View, message: String, duration: Int = Snackbar.LENGTH_SHORT) {
    // Blank or whitespace-only messages are dropped, so callers can pass an empty error text
    // without an empty bar appearing.
    if (message.isNotBlank()) {
        val mySnackbar = Snackbar.make(view, message, duration)
        mySnackbar.show()
    }
}

/*********************************************
 *
 * format numbers into double format
 *
 * ********************************************/
fun formatStringToFormattedDecimal(value: String): String {

    // Throws NumberFormatException when the text is not a number; DecimalFormat rounds half-even
    // and uses the default locale's separator, so "3.456" gives "3.46" and "2" gives "2.00".
    return DecimalFormat("0.00").format(value.toDouble())
}

fun formatIntToFormattedDecimal(value: Int): String {

    return DecimalFormat("0.00").format(value.toDouble())
}

/**
 * With one set, 2.35 formats as "2.4" (half-even rounding on the binary value); otherwise two
 * decimals, for example 2.0 gives "2.00".
 */
fun formatDoubleToFormattedDecimal(value: Double, one: Boolean = false): String {
    val format = if (one) "0.0" else "0.00"
    return DecimalFormat(format).format(value)
}

/********************************************
 *                                          *
 * replace fragment within view              *
 *                                          *
 * *****************************************/
fun BaseActivity.replaceFrag(idContainer: Int, frag: Fragment) {
    // Replace removes any fragment already in the container before adding this one; nothing goes
    // on the back stack, so Back does not restore the earlier fragment.
    val fragTransaction = supportFragmentManager.beginTransaction()
    // commit is applied asynchronously and throws IllegalStateException if called after the
    // activity has saved its state.
    fragTransaction.replace(idContainer, frag).commit()
}

/********************************************
 *                                          *
 * add fragment within view                 *
 *                                          *
 * *****************************************/
fun BaseActivity.addFrag(idContainer: Int, frag: Fragment) {
    // Unlike replaceFrag, add leaves existing fragments in the container and stacks the new one
    // over them.
    val fragTransaction = supportFragmentManager.beginTransaction()
    fragTransaction.add(idContainer, frag).commit()
}

/********************************************
 *                                          *
 * show progress dialog                     *
 *                                          *
 * *****************************************/
fun ProgressDialog.appear(title: String) {
    setMessage(title)
    // The dialog cannot be cancelled with Back or an outside tap, so it stays up until
    // dismissDialog is called.
    setCancelable(false)
    isIndeterminate = false
    show()
}

/**********************************************
 *                                            *
 * dismiss progress dialog                    *
 *                                            *
 * ****************************************** */
fun ProgressDialog.dismissDialog() {
    // The isShowing guard lets this be called on a dialog that was never shown or was already
    // closed.
    if (isShowing) {
        dismiss()
    }
}


/**********************************************
 *                                            *
 * show alert message                         *
 *                                            *
 * ****************************************** */
@Suppress("DEPRECATION")
fun AlertDialog.showAlertMessage(message: String, title: String, positiveMessage: String) {
    setTitle(title)
    setMessage(message)
    // The empty listener still closes the dialog, since AlertDialog buttons dismiss on click by
    // default.
    setButton(DialogInterface.BUTTON_POSITIVE, positiveMessage){ _ , _ ->
    }
    // The message TextView only exists once the dialog is shown, so the font size has to be set
    // after show(); the !! throws if the view is missing.
    show()

    //set default font for message text
    val view = findViewById<TextView>(android.R.id.message)!!
    // getDimension returns pixels, which is why the size is applied with COMPLEX_UNIT_PX instead
    // of SP.
    val fontSize = context.resources.getDimension(R.dimen.text_size_15)
    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)
}

/**********************************************
 *                                            *
 * show alert message                         *
 *                                            *
 * ****************************************** */
fun AlertDialog.showAlertMessage(
    message: String,
    title: String,
    positiveMessage: String,
    onclick: () -> Unit = {}
) {
    // A call with just message, title and button text resolves to the overload above, because
    // Kotlin prefers the one that needs no defaulted parameter.
    setTitle(title)
    setMessage(message)
    setButton(DialogInterface.BUTTON_POSITIVE, positiveMessage) { _: DialogInterface, _: Int ->
        onclick()
    }
    // Registers a negative button with no text alongside the positive one; only the positive
    // button runs the caller's onclick.
    setButton(DialogInterface.BUTTON_NEGATIVE, null) { _: DialogInterface, _: Int ->

    }
    show()
    //set default font for message text
    val view = findViewById<TextView>(android.R.id.message)!!
    val fontSize = context.resources.getDimension(R.dimen.text_size_15)
    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)
}

/**
 * Same as the overload above, but the caller decides whether Back or an outside tap may close the
 * dialog.
 */
fun AlertDialog.showAlertMessage(
    message: String,
    title: String,
    positiveMessage: String,
    cancelable: Boolean,
    onclick: () -> Unit = {}
) {
    setTitle(title)
    setMessage(message)
    setButton(DialogInterface.BUTTON_POSITIVE, positiveMessage) { _: DialogInterface, _: Int ->
        onclick()
    }
    setButton(DialogInterface.BUTTON_NEGATIVE, null) { _: DialogInterface, _: Int ->

    }
    // setCancelable is applied before show() so the dialog is displayed with the chosen behaviour
    // from the start.
    setCancelable(cancelable)
    show()
    //set default font for message text
    val view = findViewById<TextView>(android.R.id.message)!!
    val fontSize = context.resources.getDimension(R.dimen.text_size_15)
    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)
}

/***************************************************************************
 *                                                                        *
 * Show alert message                                                     *
 *                                                                        *
 **************************************************************************/
fun AlertDialog.showMessageWithCancel(
    title: String?, message: String,
    positiveMessage: String, negativeButtonMessage: String,
    onclick: () -> Unit = {}
) {
    // The title may be null, giving a dialog without a title line.
    setTitle(title)
    setMessage(message)
    setButton(DialogInterface.BUTTON_POSITIVE, positiveMessage) { _: DialogInterface, _: Int ->
        onclick()
    }
    setButton(DialogInterface.BUTTON_NEGATIVE, negativeButtonMessage) { _: DialogInterface, _: Int ->
    }
    // The second button only dismisses the dialog; the caller's onclick runs only for the positive
    // button.
    show()

    //set default font for message text
    val view = findViewById<TextView>(android.R.id.message)!!
    // Uses the larger text dimension, not the 15 size used by the showAlertMessage variants.
    val fontSize = context.resources.getDimension(R.dimen.text_size_large)
    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)
}


/*****************************************
 *
 * display popup for urgent work orders
 *****************************************/
fun displayUrgentPopUp(alertDialog:AlertDialog){
    // With three arguments this resolves to the first showAlertMessage overload, so OK only closes
    // the dialog; the strings come from the app-wide context.
    alertDialog.showAlertMessage(
        getString(R.string.urgent_work_order),
        getString(R.string.work_order_emergency),
        getString(R.string.ok)
    )
}

/**************************************************
 *                                                *
 * copy all items in a list                       *
 *                                                *
 **************************************************/
fun <T> List<T>.copy(
    mutatorBlock: (MutableList<T>) -> Unit
): List<T> = this.toMutableList().apply(mutatorBlock)

/**************************************************
 *                                                *
 * load local uri image with glide                *
 *                                                *
 **************************************************/
fun loadUri(context: Context, uri: String?, view: ImageView, withPlaceholder: Boolean, placeholder: Int? = null) {
    // placeholder is used for both error (the load fails) and fallback (uri is null); when it is
    // null the equipment placeholder drawable is used.
    if (withPlaceholder){
        val placeholderResource = placeholder ?: R.drawable.equip_image_not_found_placeholder
        Glide.with(context)
            .load(uri)
            .error(placeholderResource)
            .fallback(placeholderResource)
            .into(view)
    }else{
        // Without placeholders a failed or null load leaves no fallback image in the view.
        Glide.with(context)
            .load(uri)
            .into(view)
    }
}

/**************************************************
 *                                                *
 * load local bitmap image with glide                *
 *                                                *
 **************************************************/
fun loadBitmap(context: Context, bitmap: Bitmap?, view: ImageView) {
    // Binding Glide to the application context ties the request to the app's lifetime rather than
    // to an activity or fragment; a null bitmap shows the fallback drawable.
    Glide.with(context.applicationContext)
        .load(bitmap)
        .error(R.drawable.ic_image_not_found_placeholder)
        .fallback(R.drawable.ic_image_not_found_placeholder)
        .into(view)
}

/**
 * Circular-view variant of loadUri, with the equipment placeholder fixed and no custom
 * placeholder.
 */
fun loadUriToCircular(context: Context, uri: String?, view: CircleImageView, withPlaceholder: Boolean) {
    if (withPlaceholder){
        Glide.with(context)
            .load(uri)
            .error(R.drawable.equip_image_not_found_placeholder)
            .fallback(R.drawable.equip_image_not_found_placeholder)
            .into(view)
    }else{
        Glide.with(context)
            .load(uri)
            .into(view)
    }
}

/**************************************************
 *                                                *
 * decimal place                                  *
 *                                                *
 **************************************************/
fun Double.roundTo2DecimalPlaces(): Double {
    // BigDecimal(Double) keeps the exact binary value, so 2.675, stored as 2.67499999..., rounds
    // to 2.67 while 1.005 also stays below the half; 3.456 becomes 3.46.
    val bigDecimal = BigDecimal(this)
    return bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).toDouble()
}


/**************************************************
 *                                                *
 * inflate layout into view group                 *
 *                                                *
 **************************************************/
fun ViewGroup.inflate(
    @LayoutRes layoutRes: Int, attachToRoot: Boolean = false
): View {
    // attachToRoot false by default returns the inflated view itself and only uses this group for
    // layout params, as adapters expect.
    return LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)
}

/**
 *
 *  for returning string resource
 *   */
fun getString(resId: Int): String {
    // Works from any class without a context, but the !! throws if BaseApp has no context stored
    // yet.
    val appContext = BaseApp.getAppContext()
    return appContext!!.getString(resId)
}

/**
 *
 * for returning app instance id
 *
 *  */
fun appInstanceId(ctx: Context): String {
    // The id is created once and stored in default preferences, so later calls return the same
    // value until the app data is cleared.
    val appInstanceIdPref = PreferenceHelper.defaultPrefs(ctx).getString("appInstanceId", null)
    // Both a missing key and a stored empty string lead to a new id being generated.
    if (appInstanceIdPref != null && !appInstanceIdPref.isEmpty()) {
        return appInstanceIdPref
    } else {
        // apply writes asynchronously, but the new value is returned straight away, so the caller
        // gets the id at once.
        val appInstanceId = Utilities.getUtilities().generateUniqueIdString()
        PreferenceHelper.defaultPrefs(ctx).edit().putString("appInstanceId", appInstanceId).apply()
        return  appInstanceId
    }
}

/**
 *
 * for returning log headers
 *
 *  */
fun getLogHeaders(): String {
    val app = BaseApp.getAppContext()
    val chosenStore = StoreListSingleton.getChosenStoreSingleton()
    // storeKey stays empty when no store is chosen or the chosen store has no number.
    var storeKey = ""
    if (chosenStore != null) {
        storeKey = chosenStore.storeNumber ?: ""
    }

    var headers = ""
    // Each entry is a "\n name : value" line; the regex swaps any character outside printable
    // ASCII (space to tilde) for "?", so a name "Pixel ß" becomes "Pixel ?".
    headers = headers + String.format("\n %s : %s", "deviceName", Utilities.getUtilities().getDeviceName(false).replace(Regex("[^ -~]"), "?"))
    headers = headers + String.format("\n %s : %s", "deviceSystemName", Utilities.getUtilities().deviceSystemName().replace(Regex("[^ -~]"), "?"))
    headers = headers + String.format("\n %s : %s", "deviceSystemVersion", Utilities.getUtilities().deviceSystemVersion().replace(Regex("[^ -~]"), "?"))
    headers = headers + String.format("\n %s : %s", "deviceModel", Utilities.getUtilities().deviceModel().replace(Regex("[^ -~]"), "?"))
    headers = headers + String.format("\n %s : %s", "deviceLocalizedModel", Utilities.getUtilities().deviceLocalizedModel().replace(Regex("[^ -~]"), "?"))

    headers = headers + String.format("\n %s : %s", "devicePlatform", Build.MODEL.replace(Regex("[^ -~]"), "?"))
    // The timezone id is written as returned, without the ASCII filter used above.
    headers = headers + String.format("\n %s : %s", "Timezone", TimeZone.getDefault().id)

    // App name, version, build, instance id, store key and push token are added only when the app
    // context is available; without it the headers hold only device and timezone lines.
    if (app != null) {
        headers = headers + String.format("\n %s : %s", "appName", Utilities.getUtilities().getAppName(app))
        headers = headers + String.format("\n %s : %s", "appversion", Utilities.getUtilities().getVersionName(app))
        headers = headers + String.format("\n %s : %s", "appBuild", Utilities.getUtilities().getVersionCode(app))
        headers = headers + String.format("\n %s : %s", "appInstanceId", appInstanceId(app))
        headers = headers + String.format("\n %s : %s", "storeKey", storeKey)
        headers = headers + String.format("\n %s : %s", "pushDeviceToken", PreferenceHelper.defaultPrefs(app).getString("FCMtoken", ""))
    }

    // Ends with a blank line so the log text that follows starts on its own paragraph.
    return "$headers\n\n"
}

/**
 *
 * for getting edit text data
 *
 *  */
fun EditText.getString(): String = this.text.toString()

/**
 *
 * for getting  textview data
 *
 *  */
fun TextView.getString(): String = this.text.toString()

/**
 *
 * for checking whether a field holds any text
 *
 *  */
@JvmName("isNullOrBlankOf") fun TextView?.isNullOrBlank(): Boolean = this?.text.isNullOrBlank()

/**
 * Non-null receiver form; the function form above also accepts a null view and then reports true.
 */
val TextView.isNullOrBlank: Boolean
    get() = this.text.isNullOrBlank()

fun isNetworkAvailable(context: Context): Boolean {
    val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetwork = connectivityManager.activeNetworkInfo
    // activeNetworkInfo is null when there is no default network, which gives false here as well.
    return activeNetwork != null && activeNetwork.isConnected
}

fun deviceSupportsAuthenticationWithBiometrics(activity: BaseActivity): Boolean =
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        false
    else {
        val keyguardManager = activity.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager?
        val fingerprintManager = activity.getSystemService(Context.FINGERPRINT_SERVICE) as? FingerprintManager?

        when {
            // Checks run in order: permission, hardware, enrolled fingerprints, then a secured
            // lock screen; the first failing one returns false.
            ActivityCompat.checkSelfPermission(activity, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED -> {
                //noinspection MissingPermission
                false
            }
            // Passing this branch implies fingerprintManager is non-null, which lets the next line
            // call it directly.
            fingerprintManager?.isHardwareDetected != true -> false
            fingerprintManager.hasEnrolledFingerprints() == false -> false
            // True only when all earlier checks passed and the device has a PIN, pattern or
            // password set.
            keyguardManager?.isKeyguardSecure == true -> true

            else -> false
        }
    }

/**
 * for checking if email is valid
 *
 * */
fun isEmailValid(email: String): Boolean {
    return if (Patterns.EMAIL_ADDRESS.matcher(email).matches())
        true
    else false
}

/**
 * for returning double value
 *
 * */
fun getDoubleValue(stringValue: String): Double {
    // Blank input counts as zero, so empty fields do not throw.
    if (stringValue.isBlank()) {
        return 0.0
    }
    // Comma is turned into a dot so "3,456" parses as 3.456 and rounds to 3.46; other non-numeric
    // text still throws NumberFormatException.
    val value = stringValue.replace(",", ".").toDouble()
    return value.roundTo2DecimalPlaces()
}

/**
 * for returning error message from networkconverting error
 *
 * */
fun getErrorMessageFromThrowable(appErrorConverter: AppErrorConverter, e: Throwable): String {
    val error = appErrorConverter.convert(e)
    val defaultMessage = getString(R.string.something_went_wrong)
    // The generic message is used both when the converter returns null and when its description is
    // null.
    return error?.description ?: defaultMessage
}

/**
 * for getting html
 *
 * */
fun fromHtml(html: String): Spanned =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
    else
        @Suppress("DEPRECATION")
        Html.fromHtml(html)

/****************************************************
 *                                                  *
 * get service based on data-driven configuration   *
 *                                                  *
 ****************************************************/
fun getFacilityType(prefs: SharedPreferences): String {
    // The default covers a missing key; the check below also covers a stored empty value, which
    // getString would return as is.
    var text = prefs.getString("facility_type", getString(R.string.location))
    if (text.isNullOrEmpty()){
        text = getString(R.string.location)
    }
    return text
}

/****************************************************
 *                                                  *
 * get service based on data-driven configuration   *
 *                                                  *
 ****************************************************/
fun getFacilityTypePlural(prefs: SharedPreferences): String {
    // Unlike getFacilityType, a stored empty string is returned as is; only a missing key gets the
    // default.
    return prefs.getString("facility_type_plural", getString(R.string.locations))!!
}

/****************************************************
 *                                                  *
 * check whether the app brand is boha              *
 *                                                  *
 ****************************************************/
fun isBohaBrand(): Boolean {
    val isBrand = "goservice"
    // Compares the fixed value to the boha name ignoring case; with the value as written the
    // result is false, so getAppBrand returns GO_BRAND.
    return isBrand.equals("bohaservice", ignoreCase = true)
}

fun getAppBrand(): Int {
    return if (isBohaBrand())
        BOHA_BRAND
    else
        GO_BRAND
}

/****************************************************
 *                                                  *
 * show update dialog                               *
 *                                                  *
 ****************************************************/
fun checkMinimumAppBuild(context: Context, prefs: SharedPreferences) {
    // The check runs only while the new-session flag is set, and clears it before showing the
    // prompt, so the dialog appears at most once per session.
    val isNewAppSession = prefs.getBoolean("new_app_session", false)
    if (isNewAppSession) {
        // A version code that does not parse as an integer is treated as 99999, so only a higher
        // minimum build triggers the prompt.
        val currentBuild = Utilities.getUtilities().getVersionCode(context).toIntOrNull()?: 99999
        // With no stored minimum (-1) no build is ever below it, so no dialog appears.
        val minBuild = prefs.getInt("app_min_build", -1)
        val force = prefs.getBoolean("app_force_update", false)

        // For example, a current build of 120 with a minimum of 130 shows the prompt; 130 or above
        // does not.
        if (currentBuild < minBuild) {
            // Clearing the flag before building the dialog keeps a second call in the same session
            // from stacking another prompt.
            prefs.edit().putBoolean("new_app_session", false).apply()
            val alert = android.app.AlertDialog.Builder(context)

            val title = String.format(getString(R.string.app_update_available), getString(R.string.app_name))
            alert.setTitle(title)
                    .setMessage(prefs.getString("app_min_build_note", getString(R.string.newer_version_available)))
                    .setCancelable(!force)
                    .setPositiveButton(getString(R.string.update_now)) { _, _ ->
                        prefs.edit().putBoolean("new_app_session", true).apply()
                        // Setting the flag back before leaving for the store means the next check
                        // shows the prompt again if the update was not installed.
                        val playStoreUri = Uri.parse("market://details?id=${context.packageName}")
                        val goToPlayStore = Intent(Intent.ACTION_VIEW, playStoreUri)
                        context.startActivity(goToPlayStore)
                    }
            // A forced update has neither the ask-later button nor cancelling, so the update
            // button is the only way out of the dialog.
            if (!force)
                alert.setNegativeButton(getString(R.string.ask_later)) { _, _ ->
                }
            alert.create().show()
        }
    }
}

/**
 * for displaying custom toast
 * */
fun showZyToast(inflater: LayoutInflater, context: Context, text: String) {
    // Inflating with a null root ignores the layout's root layout params, which a toast view does
    // not need.
    val layout = inflater.inflate(R.layout.zy_toast_layout, null)

    // set the text of the TextView of the message
    val toastText = layout.findViewById<TextView>(R.id.toastText)
    toastText.text = text

    with(Toast(context)) {
        // Places the toast at the bottom, centred horizontally and lifted 50 pixels from the edge.
        setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 50)
        duration = Toast.LENGTH_LONG
        view = layout
        show()
    }
}

/**
 * set notification count on the badge layer of the icon
 * drawable id: ic_badge
 *
 * */
fun setBadgeCount(context: Context, icon:LayerDrawable, count:Int){
    val badge = icon.findDrawableByLayerId(R.id.ic_badge)
    var countBadge: BadgeDrawable? = null
    // An existing BadgeDrawable layer is reused; any other drawable in that slot is replaced by a
    // new badge.
    if (badge is BadgeDrawable) {
        countBadge = badge
    } else {
        countBadge = BadgeDrawable(context)
    }
    // Counts above 99 show the capped label from resources, so 150 shows that label while 7 shows
    // "7".
    if (count > 99) {
        countBadge.setCount(context.getString(R.string.max_notifications_badge_count))
    } else {
        countBadge.setCount(count.toString())
    }
    // mutate gives this icon its own state, so setting the layer does not change other users of
    // the same drawable resource.
    icon.mutate()
    icon.setDrawableByLayerId(R.id.ic_badge, countBadge)
}

/****************************************************
 *                                                  *
 * the other call form of the helpers above, as     *
 * the screens call them                            *
 *                                                  *
 ****************************************************/
@JvmName("appearOn") fun appear(dialog: ProgressDialog, title: String) = dialog.appear(title)

@JvmName("dismissDialogOf") fun dismissDialog(dialog: ProgressDialog) = dialog.dismissDialog()

/**
 * A four-argument call picks this overload over the next one, since Kotlin prefers the overload
 * without a defaulted parameter.
 */
@JvmName("showAlertMessageOn")
fun showAlertMessage(dialog: AlertDialog, message: String, title: String, positiveMessage: String) =
    dialog.showAlertMessage(message, title, positiveMessage)

/**
 * The three showAlertMessageOn wrappers share one JVM name; their differing parameter lists keep
 * them apart as overloads.
 */
@JvmName("showAlertMessageOn")
fun showAlertMessage(dialog: AlertDialog, message: String, title: String, positiveMessage: String, onclick: () -> Unit = {}) =
    dialog.showAlertMessage(message, title, positiveMessage, onclick)

/**
 * Adds the cancelable flag and forwards it to the matching extension overload.
 */
@JvmName("showAlertMessageOn")
fun showAlertMessage(dialog: AlertDialog, message: String, title: String, positiveMessage: String, cancelable: Boolean, onclick: () -> Unit = {}) =
    dialog.showAlertMessage(message, title, positiveMessage, cancelable, onclick)

@JvmName("showMessageWithCancelOn")
fun showMessageWithCancel(dialog: AlertDialog, title: String?, message: String, positiveMessage: String, negativeButtonMessage: String, onclick: () -> Unit = {}) =
    dialog.showMessageWithCancel(title, message, positiveMessage, negativeButtonMessage, onclick)

@JvmName("onTextChangedOf") fun onTextChanged(editText: EditText, onTextChanged: (String) -> Unit) = editText.onTextChanged(onTextChanged)

/**
 * Extension form of showSnack, so blank messages are skipped here too.
 */
@JvmName("showSnackOn") fun View.showSnack(message: String, duration: Int = Snackbar.LENGTH_SHORT) = showSnack(this, message, duration)

@JvmName("loadUriOn") fun Context.loadUri(uri: String?, view: ImageView, withPlaceholder: Boolean, placeholder: Int? = null) =
    loadUri(this, uri, view, withPlaceholder, placeholder)

@JvmName("loadUriToCircularOn") fun Context.loadUriToCircular(uri: String?, view: CircleImageView, withPlaceholder: Boolean) =
    loadUriToCircular(this, uri, view, withPlaceholder)

/**
 * Lets a Double be formatted as value.formatDoubleToFormattedDecimal(), with the same one-decimal
 * option.
 */
@JvmName("formatDoubleToFormattedDecimalOf") fun Double.formatDoubleToFormattedDecimal(one: Boolean = false) = formatDoubleToFormattedDecimal(this, one)

@JvmName("getDoubleValueOf") fun String.getDoubleValue() = getDoubleValue(this)

@JvmName("isEmailValidOf") fun String.isEmailValid() = isEmailValid(this)

@JvmName("fromHtmlOf") fun String.fromHtml() = fromHtml(this)

@JvmName("getErrorMessageFromThrowableOf") fun AppErrorConverter.getErrorMessageFromThrowable(e: Throwable) = getErrorMessageFromThrowable(this, e)

@JvmName("getFacilityTypeOf") fun SharedPreferences.getFacilityType() = getFacilityType(this)

@JvmName("displayUrgentPopUpOn") fun AlertDialog.displayUrgentPopUp() = displayUrgentPopUp(this)

/********************************************************
 *
 * hands the gallery and camera results of the pickers
 * that ImagePicker started from this activity back to
 * ImagePicker
 *
 * ****************************************************/
fun Activity.passImagePickerResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Takes the request code, result code and data of an activity result; request codes other than
    // the two picker codes are ignored.
    when (requestCode) {
        // A result other than RESULT_OK for either picker code is reported to ImagePicker as a
        // cancel.
        ImagePicker.SELECT_PHOTO -> if (resultCode == Activity.RESULT_OK) {
            val uri = data?.data
            val uris = ArrayList<Uri>()
            // Multiple selection arrives in clipData, so each clip item is collected; a single
            // pick comes only as data.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // When clipData is present, the single data uri is not added, so a picked image is
                // not listed twice.
                if (data?.clipData != null) {
                    val count = data.clipData!!.itemCount
                    for (i in 0 until count) {
                        val imageUri: Uri = data.clipData!!.getItemAt(i).uri
                        uris.add(imageUri)
                    }
                } else if (uri != null) {
                    uri?.let { uris.add(it) }
                }
            } else if (uri != null) {
                data?.data?.let { uris.add(it) }
            }
            // An OK result with no uris still reaches ImagePicker as a finished pick with an empty
            // list.
            ImagePicker.getInstance(applicationContext)
                .imagePickerControllerDidFinishPickingMediaWithInfo(uris)

        } else ImagePicker.getInstance(applicationContext).imagePickerControllerDidCancel()
        ImagePicker.TAKE_PHOTO -> if (resultCode == Activity.RESULT_OK) {
            // If ImagePicker has no stored photo uri, the method returns without reporting either
            // finish or cancel.
            val uri = ImagePicker.getInstance(this)
                .lastPhotoTaken() ?: return
            val fileName = uri.lastPathSegment
            try {
                val bitmap =
                    MediaStore.Images.Media.getBitmap(contentResolver, uri)
                // Reads the captured image and inserts a copy into the MediaStore images
                // collection under the uri's last path segment.
                MediaStore.Images.Media.insertImage(
                    contentResolver,
                    bitmap,
                    fileName,
                    "Desc"
                )
            } catch (e: Exception) {
                // A failed read or insert is only logged; the photo uri is still passed back
                // below.
                println("------Exception ---------$e")
                e.printStackTrace()
            }
            val uris = ArrayList<Uri>()
            uris.add(uri)
            // The camera result always arrives as a one-item list, matching the gallery path's
            // list form.
            ImagePicker.getInstance(applicationContext)
                .imagePickerControllerDidFinishPickingMediaWithInfo(uris)
        } else ImagePicker.getInstance(applicationContext).imagePickerControllerDidCancel()
    }
}
