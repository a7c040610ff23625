package com.bridabex.goservice.data.response

import com.google.gson.annotations.SerializedName

/**
 * A country with its states, as listed by api/settings/countries. Every parameter has a default,
 * so Gson uses the no-argument constructor and a reply without "states" keeps an empty list.
 */
data class CountriesResponse(
    @SerializedName("id")
    val id: Int = 0,

    @SerializedName("name")
    val name: String? = null,

    @SerializedName("states")
    val states: ArrayList<StatesItem> = ArrayList()
)
