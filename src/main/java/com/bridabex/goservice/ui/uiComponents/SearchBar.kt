/*
 * Search header with two states switched by isSearchMode: an idle label, and an active input with
 * a cancel button. Tapping the idle label enters search mode, focuses the input and empties it.
 * Cancelling or resetSearchBar leaves search mode and clears the text. Text changes reach the
 * listener only while in search mode, and the clear button empties the input and hides itself. The
 * listener is optional, so events fired before setSearchBarListener is called are dropped.
 */
package com.bridabex.goservice.ui.uiComponents

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.bridabex.goservice.R
import com.bridabex.goservice.utils.onTextChanged
import com.bridabex.goservice.utils.ZYLog

import kotlinx.android.synthetic.main.view_search_bar.view.*

class SearchBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    // This flag gates text-change forwarding and decides which views updateViewsOnSearch shows.
    private var isSearchMode = false
    private var searchBarListener: SearchBarListeners? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.view_search_bar, this, true)
        setupListeners()
    }

    private fun setupListeners() {
        clearEditText.setOnClickListener{
            ZYLog.log("Clear Search Text")
            clearSearchEditText()
        }

        initialSearchId.setOnClickListener{
            isSearchMode = true
            inputSearch?.requestFocus()
            inputSearch?.setText("")
            updateViewsOnSearch()
            ZYLog.log("Initialized Search")
            searchBarListener?.onSearchInitialized()
        }

        cancel_search_button.setOnClickListener{
            onCancelButtonClicked()
        }

        // When search text changes, update the search
        inputSearch?.onTextChanged {
            if (isSearchMode) {
                // The clear button is shown only while there is text to clear.
                if (it.isEmpty()) clearEditText.visibility = View.GONE else clearEditText.visibility = View.VISIBLE
                ZYLog.log("Search Text Changed to: $it")
                searchBarListener?.onTextChanged(it.toString())
            }
        }

        inputSearch?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                searchBarListener?.onEditorAction()
                // Returning false leaves the action unconsumed, so the default editor handling
                // still runs after the listener is told.
                return false
            }
        })
    }

    private fun clearSearchEditText() {
        inputSearch?.setText("")
        clearEditText?.visibility = View.GONE
        searchBarListener?.clearSearchEditText()
    }

    private fun onCancelButtonClicked() {
        // The flag is reset before the text is cleared, so the text-change handler, which only
        // acts in search mode, does not forward the cleared text.
        isSearchMode = false
        updateViewsOnSearch()
        inputSearch?.text?.clear()
        ZYLog.log("Canceled Search")
        searchBarListener?.onCancelButtonClicked()
    }

    fun resetSearchBar() {
        isSearchMode = false
        updateViewsOnSearch()
        inputSearch?.text?.clear()
    }

    private fun updateViewsOnSearch() {
        // In search mode the idle label is hidden and the input and cancel button are shown;
        // outside it, the reverse.
        initialSearchId?.visibility = if(isSearchMode) View.GONE else View.VISIBLE
        searchView?.visibility = if(isSearchMode) View.VISIBLE else View.GONE
        cancel_search_button?.visibility = if(isSearchMode) View.VISIBLE else View.GONE
    }

    // The hint is applied to both the idle label and the input, so both states show the same
    // prompt.
    fun setHint(hint: String) {
        search_text_view.text = hint
        inputSearch.hint = hint
    }

    // Property form of setHint, as the screens use it
    var hint: String
        // The JvmName renames the accessors, whose default setter would clash on the JVM with the
        // setHint function above; reads return the input's hint.
        @JvmName("hintProperty") get() = inputSearch.hint.toString()
        @JvmName("hintProperty") set(value) = setHint(value)

    fun setSearchVisibility(visible: Boolean) {
        // This hides or shows the whole search container, whichever state it is in.
        search_container_layout.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setSearchBarListener(searchBarListener: SearchBarListeners) {
        this.searchBarListener = searchBarListener
    }

}
