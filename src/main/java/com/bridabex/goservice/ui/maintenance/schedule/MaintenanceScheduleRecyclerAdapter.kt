/*
 * View type codes for header, schedule, main title and unknown list rows.
 */
package com.bridabex.goservice.ui.maintenance.schedule

const val TYPE_UNKNOWN = -1
const val TYPE_HEADER = 0
const val TYPE_SCHEDULE = 1
const val TYPE_MAIN_TITLE = 2
