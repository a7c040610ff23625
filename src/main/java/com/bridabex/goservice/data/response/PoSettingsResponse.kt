/*
 * Wraps a success flag, false by default, around a PoResponseResult payload.
 */
package com.bridabex.goservice.data.response

data class PoSettingsResponse (val success:Boolean=false, val result: PoResponseResult)
