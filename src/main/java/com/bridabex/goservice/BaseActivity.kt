/*
 * Gives screens a shared base: onCreate loads the default preferences and builds a progress dialog
 * and an empty alert dialog, and setContentView wraps the layout in a loading overlay and then a
 * toolbar that becomes the support action bar. Subclasses call the keyboard, snackbar and home
 * helpers. Subscriptions added to compositeDisposable are cleared in onDestroy. When childActivity
 * is set, onResume logs that screen by its title.
 */
package com.bridabex.goservice

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.bridabex.goservice.data.network.AppErrorConverter
import com.bridabex.goservice.ui.main.MainActivity
import com.bridabex.goservice.utils.PreferenceHelper
import com.bridabex.goservice.utils.SNACKBAR_LONG_DURATION
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.clearAllActivitiesAndStart
import com.bridabex.goservice.widget.LoadingWrapper
import com.bridabex.goservice.widget.ToolbarWrapper
import io.reactivex.disposables.CompositeDisposable

/**
 * childActivity is read only in onResume for screen logging; when it is null no screen is logged.
 */
open class BaseActivity(var childActivity: Activity? = null) : AppCompatActivity() {

    /**
     * pDialog, alertDialog and prefs are assigned in onCreate, so reading them before that throws
     * an uninitialized-property error.
     */
    lateinit var pDialog: ProgressDialog
        protected set
    /**
     * loadingWrapper is assigned only when a layout is set with wrapLoading true; on other screens
     * reading it throws.
     */
    lateinit var loadingWrapper: LoadingWrapper
    private lateinit var toolbarWrapper: ToolbarWrapper
    private lateinit var actionBarBaseToolbar: Toolbar
    lateinit var alertDialog: AlertDialog
    lateinit var prefs: SharedPreferences

    var compositeDisposable = CompositeDisposable()
    var firstOpen = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        prefs = PreferenceHelper.defaultPrefs(this)
        pDialog = ProgressDialog(this, R.style.AppCompatAlertDialogStyle)
        alertDialog = AlertDialog.Builder(this).create()
    }

    fun setContentView(
        view: View,
        wrapLoading: Boolean,
        wrapToolbar: Boolean,
        customToolbarId: Int,
        dropShadow: Boolean
    ) {
        setContentView(wrap(view, wrapLoading, wrapToolbar, customToolbarId, dropShadow))
    }

    fun setContentView(
        layoutResID: Int,
        wrapLoading: Boolean,
        wrapToolbar: Boolean,
        customToolbarId: Int,
        dropShadow: Boolean
    ) {
        // The layout is inflated with no parent, so its root is handed to wrap without being
        // attached to any container.
        val view = layoutInflater.inflate(layoutResID, null)
        setContentView(wrap(view, wrapLoading, wrapToolbar, customToolbarId, dropShadow))
    }

    override fun setContentView(layoutResID: Int) {
        // A plain layout id gets both wrappers, the default toolbar layout and a drop shadow.
        setContentView(layoutResID, true, true, R.layout.toolbar_default, true)
    }

    private fun wrap(
        view: View,
        wrapLoading: Boolean,
        wrapToolbar: Boolean,
        customToolbarId: Int,
        dropShadow: Boolean
    ): View {
        var v = view

        // Order matters: the toolbar wrapper receives the view already wrapped for loading, so
        // with both flags the toolbar is outermost.
        if (wrapLoading) {
            loadingWrapper = LoadingWrapper(this)
            v = loadingWrapper.wrap(v)
        }

        if (wrapToolbar) {
            toolbarWrapper = ToolbarWrapper(this, customToolbarId, dropShadow)
            v = toolbarWrapper.wrap(v)
            // Registering the toolbar here is what gives setHomeButtonEnabled a non-null
            // supportActionBar.
            setSupportActionBar(toolbarWrapper.toolbar)
        }

        return v
    }

    private fun getActionBarToolbar(resId: Int): Toolbar {
        return actionBarBaseToolbar
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Any selected item with a title is logged before it is handled.
        item.title?.let { ZYLog.logSelection(it.toString()) }

        // The home item finishes the screen, and the call still goes on to super.
        if (item.itemId == android.R.id.home) {
            ZYLog.logButtonClick("Back")
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    fun hideKeyboard() {
        // With no focused view there is no window token, so nothing is hidden.
        this.currentFocus?.let {
            val inputMethodManager = getSystemService(
                Activity.INPUT_METHOD_SERVICE
            ) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    fun showKeyboard() {
        if (currentFocus != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(currentFocus, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * Needs a screen built with wrapToolbar true; otherwise toolbarWrapper is uninitialized and
     * this throws.
     */
    fun setHomeButtonEnabled() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The up arrow is tinted white; a missing navigation icon is skipped.
        toolbarWrapper.toolbar.navigationIcon?.setColorFilter(
            ContextCompat.getColor(this, R.color.white),
            PorterDuff.Mode.SRC_ATOP
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        compositeDisposable.clear()
    }

    fun getAppErrorConverter(): AppErrorConverter {
        // Throws a ClassCastException if the application object is not a BaseApp.
        return (application as BaseApp).appErrorConverter
    }

    fun showServiceErrorSnackbar(
        view: View,
        message: String,
        buttonText: Int,
        callback: Handler.Callback?
    ) {
        // A blank message shows no snackbar at all.
        if (message.isNotBlank()) {
            val snackbar = Snackbar.make(view, message, SNACKBAR_LONG_DURATION)
            // A buttonText of -1 means no action button; any other value is used as the action's
            // string resource, and tapping it passes null to the callback.
            if(buttonText != -1) {
                snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.white))
                    .setAction(buttonText) { callback?.handleMessage(null) }
            }
            val sbView = snackbar.view
            val textView = sbView.findViewById<TextView>(R.id.snackbar_text)
            // Allows up to five lines so long service messages are not cut short.
            textView.maxLines = 5
            textView.setTextColor(
                AppCompatResources.getColorStateList(
                    view.context,
                    android.R.color.white
                )
            )
            snackbar.show()
        }
    }

    fun goHome() {
        ZYLog.logButtonClick("Toolbar Home")
        clearAllActivitiesAndStart(this, Intent(this, MainActivity::class.java))
    }

    override fun onResume() {
        super.onResume()
        // Logs the child screen by its title text, falling back to its class name
        childActivity?.let {
            // The first child of the content frame is the outermost wrapper when wrap was used,
            // and text_title is searched among its descendants.
            val rootView = it.findViewById<ViewGroup>(android.R.id.content)
            val view = rootView.getChildAt(0)
            val title = view.findViewById<TextView>(R.id.text_title)?.text?.toString()
            // Inside takeIf, it is the title; after the elvis, it is the activity. A title of
            // "Orders" logs "Orders", while a blank title logs localClassName.
            ZYLog.logScreen(title.takeIf { it.isNullOrBlank().not() } ?: it.localClassName)
        }
    }

    fun getActivity() : BaseActivity{
        return this
    }

    // Call forms used across the screens beside the declarations above.
    val activity: BaseActivity @JvmName("activityProperty") get() = this
    val appErrorConverter: AppErrorConverter @JvmName("appErrorConverterProperty") get() = getAppErrorConverter()
    /**
     * The setter of var childActivity already has this JVM signature, so the function is exposed
     * as setChildActivityOf.
     */
    @JvmName("setChildActivityOf") fun setChildActivity(activity: Activity?) { childActivity = activity }
    /**
     * These explicit getters clash with the property getters of the same name, so each gets its
     * own JVM name.
     */
    @JvmName("alertDialogOf") fun getAlertDialog() = alertDialog
    @JvmName("loadingWrapperOf") fun getLoadingWrapper() = loadingWrapper
    @JvmName("pDialogOf") fun getPDialog() = pDialog

}
