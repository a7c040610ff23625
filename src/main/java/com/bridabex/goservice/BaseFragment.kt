/*
 * Supplies shared fragment plumbing: an empty full-size FrameLayout root, a LoadingWrapper built
 * around a content view, dialogs created once the activity exists, an RxJava disposable bag
 * cleared on destroy, and an error snackbar helper. Subclasses must call wrap before reading
 * loadingWrapper, and must wait for onActivityCreated before using alertDialog or pDialog, since
 * these lateinit fields throw UninitializedPropertyAccessException until assigned.
 */
package com.bridabex.goservice

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar
import com.bridabex.goservice.data.network.AppErrorConverter
import com.bridabex.goservice.utils.SNACKBAR_LONG_DURATION
import com.bridabex.goservice.widget.LoadingWrapper

import io.reactivex.disposables.CompositeDisposable

/**
 * Basic logic for app Fragments
 *
 */
open class BaseFragment : Fragment() {

    lateinit var alertDialog: AlertDialog

    lateinit var pDialog: ProgressDialog
        protected set

    lateinit var loadingWrapper: LoadingWrapper

    /**
     * Each call replaces loadingWrapper, so the field refers to the wrapper of the most recently
     * wrapped view.
     */
    fun wrap(context: Context, view: View): View {
        loadingWrapper = LoadingWrapper(context)
        return loadingWrapper.wrap(view)
    }

    fun wrap(context: Context, @LayoutRes layoutResId: Int): View {
        // The throwaway LinearLayout only supplies layout params for the inflated root; with
        // attachToRoot false the view is not added to it.
        val view = LayoutInflater.from(context).inflate(layoutResId, LinearLayout(context), false)
        return wrap(context, view)
    }

    var compositeDisposable = CompositeDisposable()

    var firstOpen = true

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The root starts empty and fills its parent in both directions.
        val base = FrameLayout(inflater.context)
        base.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return base
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val pdStyle = R.style.AppCompatAlertDialogStyle

        pDialog = ProgressDialog(context, pdStyle)

        if (context != null) {
            // When the fragment has no context, alertDialog stays unassigned.
            alertDialog = AlertDialog.Builder(requireContext()).create()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // clear disposes every added subscription but leaves the bag usable for later additions.
        compositeDisposable.clear()
    }

    fun getAppErrorConverter(): AppErrorConverter {
        // The application must be a BaseApp, or the cast throws.
        return (activity?.application as BaseApp).appErrorConverter
    }

    fun showServiceErrorSnackbar(view: View, message: String, buttonTextId: Int, callback: Handler.Callback) {
        // A blank message shows nothing and the callback can never fire.
        if (message.isNotBlank()) {
            val snackbar = Snackbar.make(view, message, SNACKBAR_LONG_DURATION)
            // Passing -1 means no action button; otherwise tapping the button calls
            // callback.handleMessage(null).
            if (buttonTextId != -1) {
                snackbar.setActionTextColor(ContextCompat.getColor(context!!, R.color.white))
                snackbar.setAction(buttonTextId) { callback.handleMessage(null) }
            }
            snackbar.view.findViewById<TextView>(R.id.snackbar_text).apply {
                maxLines = 5
                setTextColor(AppCompatResources.getColorStateList(view.context, android.R.color.white))
            }
            snackbar.show()
        }
    }

    /**
     * The JvmName stops this getter from clashing on the JVM with getAppErrorConverter() above.
     */
    val appErrorConverter: AppErrorConverter @JvmName("appErrorConverterProperty") get() = getAppErrorConverter()
    /**
     * The extension compiles to the same JVM signature as the member function, so it needs its own
     * JvmName.
     */
    @JvmName("showServiceErrorSnackbarOn") fun View.showServiceErrorSnackbar(message: String, buttonTextId: Int, callback: Handler.Callback) =
        showServiceErrorSnackbar(this, message, buttonTextId, callback)
}
