package com.bridabex.goservice.ui.uiComponents

import android.app.Activity

import com.bridabex.goservice.data.response.CountriesResponse

/**
 * Searchable list of countries; reports the picked country's id.
 */
class CountryListDialog(
    activity: Activity,
    countries: List<CountriesResponse>,
    private val callback: SearchableListDialogCallback
) : FilterableListDialog<CountriesResponse>(activity, countries) {

    private var reference: CountryListDialog? = null

    /**
     * The dialog instance to dismiss once a country is picked.
     */
    fun setReference(dialog: CountryListDialog) {
        reference = dialog
    }

    override fun nameOf(item: CountriesResponse): String? = item.name

    override fun onPicked(item: CountriesResponse) {
        callback.onItemSelected(item.id)
        (reference ?: this).dismiss()
    }
}
