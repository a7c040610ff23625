/*
 * Maps a bottom-sheet action id to the matching equipment-details operation on the activity: QR
 * toggle, service request, move or retire. Move and retire first read the activity's loaded
 * equipDetails, blocking with an alert while a work order is open. Retire otherwise asks for
 * confirmation, worded by whether a recently closed work order exists, before calling
 * retireEquipment. Ids the when does not list are ignored.
 */
package com.bridabex.goservice.ui.equipmentDetails

import com.bridabex.goservice.R
import com.bridabex.goservice.utils.MOVE_EQUIPMENT_ACTION
import com.bridabex.goservice.utils.QR_CODE_ACTION
import com.bridabex.goservice.utils.REQUEST_SERVICE_ACTION
import com.bridabex.goservice.utils.RETIRE_EQUIPMENT_ACTION
import com.bridabex.goservice.utils.fromHtml
import com.bridabex.goservice.utils.showAlertMessage
import com.bridabex.goservice.utils.showMessageWithCancel

class EquipmentDetailsActionCallback(private val activity: EquipmentDetailsActivity) : ActionBottomSheetCallback {
    override fun onStatusSelect(action: BottomSheetAction) {
        when (action.actionId) {
            // QR code action
            QR_CODE_ACTION -> {
                // One action both creates and deletes the QR code: qrExists true removes it, false
                // generates it.
                if (activity.qrExists) {
                    activity.removeQrCode()
                } else {
                    activity.generateQrCode()
                }
            }
            // Request servicing
            REQUEST_SERVICE_ACTION -> activity.proceedRequestServicing()
            // Move equipment
            MOVE_EQUIPMENT_ACTION -> {
                // Moving is refused while a work order is open; only otherwise is the store list
                // shown to pick a destination.
                if (activity.equipDetails.hasOpenWorkOrder) {
                    showAlertMessage(
                            activity.alertDialog,
                            activity.getString(R.string.oops_you_cannot_move_this_equipment),
                            activity.getString(R.string.cannot_move_equipment),
                            activity.getString(R.string.ok)
                    )
                } else {
                    activity.showStoreListMoveEquip()
                }
            }
            // Retire equipment
            RETIRE_EQUIPMENT_ACTION -> {
                if (activity.equipDetails.hasOpenWorkOrder) {
                    activity.equipDetails.run {
                        // The server message is shown as the alert text. When
                        // hasOpenWorkOrderMessage is null, no dialog appears at all. Literal
                        // backslash-n pairs become <br/> before HTML parsing so the line breaks
                        // survive.
                        hasOpenWorkOrderMessage?.let {
                            showAlertMessage(
                                    activity.alertDialog,
                                    fromHtml(it.replace("\\n", "<br/>")).toString(),
                                    activity.getString(R.string.cannot_retire_equipment),
                                    activity.getString(R.string.ok)
                            )
                        }
                    }
                } else if (activity.equipDetails.hasRecentClosedWorkOrder) {
                    activity.equipDetails.run {
                        // The server's message becomes the confirmation text, with retireEquipment
                        // run from the trailing callback. A null message shows no dialog, so no
                        // retire is started from this branch.
                        hasRecentClosedWorkOrderMessage?.let {
                            showMessageWithCancel(
                                    activity.alertDialog,
                                    activity.getString(R.string.retire_equipment),
                                    fromHtml(it.replace("\\n", "<br/>")).toString(),
                                    activity.getString(R.string.yes),
                                    activity.getString(R.string.no)
                            ) {
                                activity.retireEquipment()
                            }
                        }
                    }
                } else {
                    // With neither work-order flag set, a fixed confirmation question is shown
                    // instead, and retireEquipment again runs from the trailing callback.
                    showMessageWithCancel(
                            activity.alertDialog,
                            activity.getString(R.string.retire_equipment),
                            activity.getString(R.string.are_you_sure_you_want_to_retire_this_equipment),
                            activity.getString(R.string.proceed),
                            activity.getString(R.string.cancel)
                    ) {
                        activity.retireEquipment()
                    }
                }
            }
        }
    }
}
