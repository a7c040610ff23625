/*
 * Wraps a success flag around a list of location settings results.
 */
package com.bridabex.goservice.data.response

import java.util.ArrayList

data class LocationSettingsResponse (
    val success:Boolean = false,
    val result:ArrayList<LocationSettingsResponseResult>)
