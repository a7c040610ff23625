package com.bridabex.goservice.ui.maintenance.scheduleDetails

/**
 * Each name must keep its own distinct number.
 */
const val CREATE_SCHEDULE = 1000
const val SCHEDULE_DETAILS_UPDATED = 1001
