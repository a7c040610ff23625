package com.bridabex.goservice.ui.uiComponents

/**
 * Receives the id of the entry picked in a searchable list dialog.
 */
interface SearchableListDialogCallback {
    fun onItemSelected(selectedId: Int)
}
