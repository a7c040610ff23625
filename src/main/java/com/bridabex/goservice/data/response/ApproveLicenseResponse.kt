/*
 * Wraps the single version string returned under the "version" key.
 */
package com.bridabex.goservice.data.response

import com.google.gson.annotations.SerializedName

class ApproveLicenseResponse(@SerializedName("version") var version: String)
