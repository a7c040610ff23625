package com.bridabex.goservice.ui.equipmentDetails

/**
 * Receives the action the user tapped in ActionBottomSheet.
 */
interface ActionBottomSheetCallback {
    fun onStatusSelect(action: BottomSheetAction)
}
