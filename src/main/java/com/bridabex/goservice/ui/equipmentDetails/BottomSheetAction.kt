/*
 * Holds an action's display name and optional id, both nullable, and lets it be written to a
 * Parcel and rebuilt from one through CREATOR.
 */
package com.bridabex.goservice.ui.equipmentDetails

import android.os.Parcel
import android.os.Parcelable

class BottomSheetAction(val actionName: String? = null, val actionId: Int? = null) : Parcelable {

    /**
     * Reads in the same order that writeToParcel writes: the name first, then the id; a null id is
     * read back as null.
     */
    constructor(`in`: Parcel) : this(`in`.readString(), `in`.readValue(Int::class.java.classLoader) as Int?)

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.actionName)
        // writeValue is used instead of writeInt so that a null id can be written.
        dest.writeValue(this.actionId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<BottomSheetAction> = object : Parcelable.Creator<BottomSheetAction> {
            override fun createFromParcel(source: Parcel): BottomSheetAction {
                return BottomSheetAction(source)
            }

            override fun newArray(size: Int): Array<BottomSheetAction?> {
                return arrayOfNulls(size)
            }
        }
    }
}
