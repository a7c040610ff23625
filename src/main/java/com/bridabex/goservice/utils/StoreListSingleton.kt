/*
 * Holds the store list and the chosen store in memory for the whole process. Getters read the
 * store number and satellite number from the chosen store and return empty text when nothing is
 * set. getStoreNumber can reload a missing chosen store from the JSON that
 * UserUtils.saveChosenStore writes under "chosen_store".
 */
package com.bridabex.goservice.utils

import android.content.SharedPreferences

import com.google.gson.Gson
import com.bridabex.goservice.data.response.StoresItem

object StoreListSingleton {
    var storeListSingleton: List<StoresItem> = listOf()

    var chosenStoreSingleton: StoresItem? = null
    fun getStoreNumber(prefs: SharedPreferences? = null): String {
        // A chosen store with a non-blank number returns at once, and preferences are never read.
        if (!chosenStoreSingleton?.storeNumber.isNullOrBlank()) {
            return chosenStoreSingleton?.storeNumber.orEmpty()
        }
        // Restore the chosen store from the preferences for later calls
        if (chosenStoreSingleton == null && prefs != null) {
            // The store read here is kept, so later calls without prefs see it. If a chosen store
            // exists but its number is blank, this block is skipped, and the blank value is
            // returned as it stands.
            chosenStoreSingleton = Gson().fromJson(
                prefs.getString("chosen_store", ""),
                StoresItem::class.java
            )
        }
        return chosenStoreSingleton?.storeNumber.orEmpty()
    }

    /**
     * Returns "" when there is no chosen store or it has no satellite number.
     */
    fun getSatelliteNumber(): String {
        val satelliteNumber = chosenStoreSingleton?.satelliteNumber?.toString()
        if (!satelliteNumber.isNullOrBlank()) {
            return satelliteNumber
        }
        return ""
    }
    fun getSatelliteNumberInt(): Int? {
        return chosenStoreSingleton?.satelliteNumber
    }

    // Call forms used by the screens beside the members above
    @JvmName("chosenStoreSingletonOf") fun getChosenStoreSingleton() = chosenStoreSingleton
    @JvmName("storeListSingletonOf") fun getStoreListSingleton() = storeListSingleton
    /**
     * JvmName gives these getters different JVM names, so they don't clash with the
     * getSatelliteNumberInt and getSatelliteNumber functions above.
     */
    val satelliteNumberInt: Int? @JvmName("satelliteNumberIntProperty") get() = getSatelliteNumberInt()
    val satelliteNumber: String @JvmName("satelliteNumberProperty") get() = getSatelliteNumber()
}
