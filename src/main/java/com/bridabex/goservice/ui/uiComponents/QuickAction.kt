/*
 * Builds a bubble popup of filter buttons tied to an anchor view: tapping the anchor shows the
 * popup just below it, and tapping a button dismisses it, marks that filter selected, logs its
 * name and notifies the listener. The selection is held in the selected flags of the shared
 * filters list, plus the id in selectedFilter. setupFilters rebuilds every button from those
 * flags, so each change of selection redraws the checkmark. Construction and resetQuickAction both
 * select the first filter.
 */
package com.bridabex.goservice.ui.uiComponents

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupWindow

import com.daasuu.bl.ArrowDirection
import com.daasuu.bl.BubbleLayout
import com.daasuu.bl.BubblePopupHelper
import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.bridabex.goservice.R
import com.bridabex.goservice.data.response.FilterModel
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION

import io.reactivex.Observable
import io.reactivex.functions.Consumer

import java.util.concurrent.TimeUnit

class QuickAction(
    context: Context,
    view: View,
    private val filters: ArrayList<FilterModel>,
    private var listener: QuickActionListeners
) {

    var context: Context = context
    /**
     * Property initializers run before init, so the first filter is flagged before setupFilters
     * builds the buttons; this only touches filters, because popupWindow is not yet assigned.
     */
    private var selectedFilter = setInitialSelectedFilter()
    private var popupWindow: PopupWindow

    init {
        // the root View
        val rootView = LayoutInflater.from(this.context).inflate(R.layout.layout_sample_popup, null)
        val bubbleLayout = rootView as BubbleLayout

        // The popup has to exist before setupFilters, which looks up the button container inside
        // its content view.
        this.popupWindow = BubblePopupHelper.create(this.context, bubbleLayout)
        setupFilters(filters)


        view.setOnClickListener(object: View.OnClickListener{
            override fun onClick(anchor: View) {

                val locations = IntArray(2)
                // Window coordinates place the popup at the anchor's left edge, just under its
                // bottom: an anchor at (40, 300) with height 56 shows it at (40, 356).
                anchor.getLocationInWindow(locations)

                bubbleLayout.arrowDirection = ArrowDirection.TOP
                popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, locations[0], locations[1] + anchor.height)
            }

        })
    }

    private fun setupFilters(filters: ArrayList<FilterModel>?) {
        filters?.apply {

            val containerLayout = popupWindow.contentView.findViewById<LinearLayout>(R.id.container)
            // Emptying the container first keeps repeated rebuilds from stacking duplicate
            // buttons.
            containerLayout.removeAllViews()

            for (it in this) {
                val btn = Button(context)
                btn.text = it.name
                btn.tag = it.id
                btn.isAllCaps = false
                btn.gravity = Gravity.CENTER
                btn.setBackgroundResource(R.drawable.transparent_ripple)
                // The height comes from an integer resource and is used as raw pixels.
                btn.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    context.resources.getInteger(R.integer.quick_action_height)
                )

                // Ignore repeated clicks within one second
                val obsClicks: Observable<Unit> = RxView.clicks(btn).map(VoidToUnit)
                obsClicks
                    .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                    .subscribe(object : Consumer<Unit> {
                        override fun accept(unit: Unit) {
                            this@QuickAction.popupWindow.dismiss()
                            // This rebuilds all buttons with the new checkmark while the popup is
                            // already dismissed.
                            setSelectedFilter(it)
                            ZYLog.logAction(it.name)
                            listener.onFilterSelected(it)
                        }
                    })

                // Only filters flagged selected get the checkmark drawn on the right of the
                // button.
                if (it.selected) {
                    btn.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.blue_checkmark,
                        0
                    )
                    btn.compoundDrawablePadding = 20
                }

                popupWindow.contentView.findViewById<LinearLayout>(R.id.container).addView(btn)
            }
        }
    }

    fun resetQuickAction() {
        selectedFilter = setInitialSelectedFilter()
        setupFilters(filters)
    }

    private fun setInitialSelectedFilter(): Int {
        var selectedFilterID = -1

        // An empty list returns -1 and changes no flags. For ids [5, 7, 9] it returns 5 and the
        // flags become true, false, false. If the first id is null, the result is -1 and no filter
        // is flagged, since null never equals -1.
        if (filters.size > 0) {
            selectedFilterID = filters[0].id ?: -1
            filters.forEach {
                it.selected = it.id == selectedFilterID
            }
        }
        return selectedFilterID
    }

    fun setSelectedFilter(model: FilterModel) {
        // A null id is stored as -1, but the flags compare raw ids, so a null-id model marks every
        // filter whose id is also null.
        selectedFilter = model.id ?: -1
        filters.forEach {
            it.selected = it.id == model.id
        }

        setupFilters(filters)
    }
}
