package com.bridabex.goservice.utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.google.gson.Gson

/**
 * The app keeps all its settings in the default shared preferences file.
 */
object PreferenceHelper {

    @Suppress("DEPRECATION")
    fun defaultPrefs(context: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Stores the map as a JSON string under the given key.
     */
    fun saveHashMap(key: String, map: HashMap<Int, String>, context: Context) {
        defaultPrefs(context).edit().putString(key, Gson().toJson(map)).apply()
    }
}
