package com.bridabex.goservice.data.response

import com.google.gson.annotations.SerializedName

/**
 * A state of a country. The entry with id -1 stands for "no state".
 */
data class StatesItem(
    @SerializedName("id")
    val id: Int = 0,

    @SerializedName("name")
    val name: String? = null
)
