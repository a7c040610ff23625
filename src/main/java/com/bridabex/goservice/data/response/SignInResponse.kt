/*
 * Holds the sign-in reply that Gson parses. Keys missing from the JSON keep the defaults set here,
 * so a reply without accountType reads as "store", and missing counts and flags read as 0 and
 * false.
 */
package com.bridabex.goservice.data.response

import com.google.gson.annotations.SerializedName

class SignInResponse {
    @SerializedName("access_token")
    var accessToken: String? = null

    @SerializedName("expires_in")
    var expiresIn: Int = 0

    @SerializedName("stores")
    var stores: List<StoresItem>? = null

    @SerializedName("token_type")
    var tokenType: String? = null

    @SerializedName("refresh_token")
    var refreshToken: String? = null

    @SerializedName("editStoreSettings")
    var editStoreSettings: Boolean = false

    @SerializedName("numOfUnreadNotification")
    var numOfUnreadNotification: Int = 0

    @SerializedName("accountType")
    var accountType: String = "store"

    @SerializedName("facilityType")
    var facilityType: String = ""

    /**
     * Gson accepts either spelling of this key.
     */
    @SerializedName("subvtoken", alternate = ["subVToken"])
    var subvtoken: String = ""

    @SerializedName("facilityTypePlural")
    var facilityTypePlural: String = ""

    @SerializedName("version")
    var version: AppVersion? = null

}
