/*
 * Declares the view model operation that requests manuals and videos by equipment id.
 */
package com.bridabex.goservice.ui.manualsAndVideos

interface ManualsVideosContract {
    interface ViewModel{
        fun getManualsAndVideos(storeEquipmentId: Int)
    }

}
