package com.bridabex.goservice.ui.uiComponents

import android.app.Activity

import com.bridabex.goservice.data.response.StatesItem

/**
 * Searchable list of states; reports the picked state's id. Only ids from the given list are
 * ever reported.
 */
class StateListDialog(
    activity: Activity,
    states: ArrayList<StatesItem>,
    private val callback: SearchableListDialogCallback
) : FilterableListDialog<StatesItem>(activity, states) {

    private var reference: StateListDialog? = null

    /**
     * The dialog instance to dismiss once a state is picked.
     */
    fun setReference(dialog: StateListDialog) {
        reference = dialog
    }

    override fun nameOf(item: StatesItem): String? = item.name

    override fun onPicked(item: StatesItem) {
        callback.onItemSelected(item.id)
        (reference ?: this).dismiss()
    }
}
