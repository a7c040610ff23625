/*
 * Pairs the schedule on and off states with integer codes, Inactive being 0.
 */
package com.bridabex.goservice.data.enums

enum class ScheduleStatus (val value:Int){
    Inactive(0),
    Active(1)
}
