/*
 * Handles a store picked from the move-equipment list. It finds that store in the filtered list
 * and confirms the move, naming the current and target stores. On confirmation it asks the
 * activity to move the equipment there.
 */
package com.bridabex.goservice.ui.equipmentDetails

import com.bridabex.goservice.R
import com.bridabex.goservice.data.response.StoresItem
import com.bridabex.goservice.ui.uiComponents.SearchableListDialogCallback
import com.bridabex.goservice.utils.getFacilityType
import com.bridabex.goservice.utils.showMessageWithCancel
import com.bridabex.goservice.utils.StoreListSingleton

class StoreListDialogCallback(private val activity: EquipmentDetailsActivity, private val filteredStoresList: List<StoresItem?>) : SearchableListDialogCallback {
    /**
     * storeId is matched against each store's storeId, not a list position. first throws
     * NoSuchElementException when no store has that id.
     */
    override fun onItemSelected(storeId: Int) {
        // Null entries never match, because it?.storeId is null for them while storeId is a
        // non-null Int.
        filteredStoresList.first { it?.storeId == storeId }?.let {
            // Format arguments go in order: facility type and current store number from prefs,
            // then facility type and the picked store's number.
            showMessageWithCancel(
                    activity.alertDialog,
                    activity.getString(R.string.move_equipment),
                    String.format(
                            activity.getString(R.string.are_you_sure_you_want_to_move_this_equipment_from_to),
                            getFacilityType(activity.prefs),
                            StoreListSingleton.getStoreNumber(activity.prefs),
                            getFacilityType(activity.prefs),
                            it.storeNumber
                    ),
                    activity.getString(R.string.yes),
                    activity.getString(R.string.no)
            ) {
                activity.moveEquipment(it.storeNumber, it.satelliteNumber)
            }
        }
    }
}
