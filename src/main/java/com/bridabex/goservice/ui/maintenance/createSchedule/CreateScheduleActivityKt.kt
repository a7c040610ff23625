/*
 * Intent extra keys for the schedule name and date that the create-schedule activity returns.
 */
@file:JvmName("CreateScheduleActivityKt")

package com.bridabex.goservice.ui.maintenance.createSchedule

const val SCHEDULE_NAME = "schedule_name"

const val SCHEDULE_OCCURRENCE_DATE = "schedule_occurrence_date"
