/*
 * Maps the two notification read states to integer codes held in value.
 */
package com.bridabex.goservice.data.enums

enum class NotificationStatus (val value:Int){
    Unread(1),
    Read(2)
}
