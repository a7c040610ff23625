/*
 * Holds a license version and url that Gson maps from JSON.
 */
package com.bridabex.goservice.data.response

import com.google.gson.annotations.SerializedName

class GetLicenseResponse(
        @SerializedName("version")
        var version: String,
        @SerializedName("url")
        var url: String
)
