/*
 * Carries version numbers and a force-upgrade flag under capitalised JSON keys, with defaults of
 * -1, -1 and false.
 */
package com.bridabex.goservice.data.response

import com.google.gson.annotations.SerializedName

class AppVersion {
    @SerializedName("Number")
    val number: Int = -1

    @SerializedName("MinBuildNumber")
    val minBuildNumber: Int = -1

    @SerializedName("ForceUpgrade")
    val forceUpgrade: Boolean = false

    @SerializedName("Note")
    val note: String? = null

}
