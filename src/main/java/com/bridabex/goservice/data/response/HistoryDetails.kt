/*
 * Gson-mapped costs, currencies and extra part quotes of a history entry; fields absent from the
 * JSON keep their defaults.
 */
package com.bridabex.goservice.data.response

import com.google.gson.annotations.SerializedName
import com.bridabex.goservice.data.model.PartsModel

import java.util.ArrayList

data class HistoryDetails(
    val quoteCurrency: String? = "",
    val diagnosticCurrency: String? = "",
    val timeBetweenActions: String? = "",
    val partsCost: Double? = null,
    val laborCost: Double? = null,
    val travelCost: Double? = null,
    val taxes: Double? = null,
    val totalCost: Double? = null,
    val diagnosticFee: Double? = null,
    @SerializedName(value = "partsQuote", alternate = ["workOrderAdditionalQuotes"])
    val workOrderAdditionalQuotes: ArrayList<PartsModel>? = null,
)
