package com.bridabex.goservice.utils

import android.content.SharedPreferences

import com.google.gson.Gson
import com.bridabex.goservice.data.response.SignInResponse
import com.bridabex.goservice.data.response.StoresItem

/**
 * Reads and writes the user's session in SharedPreferences. saveUserSession stores the tokens and
 * the expiry data used by TokenRefresher. saveChosenUser stores the credentials TokenRefresher
 * sends on refresh, and saveChosenStore stores the JSON that StoreListSingleton reloads.
 * deleteUserSession removes tokens and store data at sign-out. Account-type checks compare the
 * saved "account_type" with "account". Each write goes through one editor and ends with apply.
 */
object UserUtils {

    /**     After signin save the onboarding data
     *      @refreshing true: Refreshing login / false: Initial Login
     */
    fun saveUserSession(res: SignInResponse, prefs: SharedPreferences, refreshing: Boolean) {
        val editor = prefs.edit()
        val currentTokenDate = System.currentTimeMillis()
        editor.putString("access_token", res.accessToken)
        editor.putString("refresh_token", res.refreshToken)
        editor.putString("token_type", res.tokenType)
        // For example, expiresIn 3600 seconds gives 3600 × 0.95 × 1000 = 3,420,000 ms. The token
        // is then treated as expired at 95% of its lifetime.
        editor.putInt("token_expire_duration", (res.expiresIn.toDouble() * 0.95 * 1000).toInt())
        // The start time is saved with the duration, so isTokenExpired measures elapsed time from
        // this save.
        editor.putLong("token_saved_start_date", currentTokenDate)
        editor.putString("goventory_token", res.subvtoken)

        //Saving App Versions Info
        editor.putInt("app_min_build", res.version?.minBuildNumber ?: -1)
        editor.putBoolean("app_force_update", res.version?.forceUpgrade ?: false)
        editor.putString("app_min_build_note", res.version?.note)

        // Save Notification Info
        editor.putInt("num_of_unread_notification", res.numOfUnreadNotification)

        //Only saved on the initial login
        if (!refreshing) {
            editor.putString("facility_type", res.facilityType)
            editor.putString("facility_type_plural", res.facilityTypePlural)
            //Save the user store list
            editor.putString("stores_list", Gson().toJson(res.stores))
            editor.putString("account_type", res.accountType)
            editor.putBoolean("edit_store_settings", res.editStoreSettings)
        }
        // apply changes the in-memory preferences at once and writes to disk in the background.
        editor.apply()
    }

    /**     Delete the saved session data */
    fun deleteUserSession(prefs: SharedPreferences) {
        // Only the listed keys are removed. Others, such as account_type, partner_id_text,
        // access_code_text and goventory_token, stay after sign-out.
        val editor = prefs.edit()
        editor.remove("access_token")
        editor.remove("facility_type")
        editor.remove("facility_type_plural")
        editor.remove("refresh_token")
        editor.remove("password_text")
        editor.remove("token_type")
        editor.remove("token_expire_duration")
        editor.remove("token_saved_start_date")
        editor.remove("stores_list")
        editor.remove("chosen_store")
        editor.remove("istore_timezone")
        editor.remove("edit_store_settings")
        editor.remove("num_of_unread_notification")
        editor.apply()
    }

    /**
     * Stores the chosen store as JSON and copies its time zone and contact fields. This does not
     * set StoreListSingleton.chosenStoreSingleton, which reloads from "chosen_store" only while it
     * is null.
     */
    fun saveChosenStore(store: StoresItem, prefs: SharedPreferences) {
        val editor = prefs.edit()
        editor.putString("chosen_store", Gson().toJson(store))
        editor.putString("istore_timezone", store.timeZone)
        editor.putString("contact_info_email", store.email)
        editor.putString("contact_info_phone", store.phone)
        // The contact name is written only when firstName is non-null. The earlier value stays
        // otherwise.
        store.firstName?.let {
            editor.putString(
                "contact_info_name", store.firstName + " " + store.lastName
            )
        }
        editor.apply()
    }

    fun saveChosenUser(
        accountType: Int,
        partnerId: String, password: String, restaurant: String, accessCode: String,
        prefs: SharedPreferences,
    ) {
        val editor = prefs.edit()
        // Any type other than the partner type stores the access code. Both branches store the
        // restaurant text.
        when (accountType) {
            PARTNER_ID_ACCOUNT_TYPE -> {
                editor.putString("partner_id_text", partnerId)
                editor.putString("password_text", password)
                editor.putString("restaurant_text", restaurant)
            }

            else -> {
                editor.putString("restaurant_text", restaurant)
                editor.putString("access_code_text", accessCode)
            }
        }
        editor.apply()
    }


    /**
     * True only when the saved account type is "account" in any case. A missing value defaults to
     * "store" and gives false.
     */
    fun canEditSettings(prefs: SharedPreferences): Boolean {
        return prefs.getString("account_type", "store").equals("account", ignoreCase = true)
    }

    /**
     * Applies the same "account" comparison to a given string and not to preferences.
     */
    fun isPartner(accountType: String): Boolean {
        return accountType.equals("account", ignoreCase = true)
    }

    fun getSubvToken(prefs: SharedPreferences): String {
        return prefs.getString("goventory_token", "") ?: ""
    }

    /**
     * Returns "" when no "FCMtoken" is stored.
     */
    fun getDeviceToken(prefs: SharedPreferences) = prefs.getString("FCMtoken", "") ?: ""
    fun isPartner(prefs: SharedPreferences): Boolean {
        return prefs.getString("account_type", "store").equals("account", ignoreCase = true)
    }
}
