/*
 * Declares callbacks for search setup, clearing, editor action, text changes and cancel.
 */
package com.bridabex.goservice.ui.uiComponents

interface SearchBarListeners {
    fun onSearchInitialized()
    fun clearSearchEditText()
    fun onEditorAction()
    fun onTextChanged(text:String)
    fun onCancelButtonClicked()
}
