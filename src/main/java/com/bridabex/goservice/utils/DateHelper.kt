package com.bridabex.goservice.utils

import android.util.Log

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

/**
 * Helper functions for parsing dates.
 */
object DateHelper
{
    /**
     * This function takes a date in ISO8601 format as a string and returns a Date object.
     */
    fun dateFromISO8601String(dateTimeString: String?): Date?
    {
        // Null or empty input returns null without logging.
        if (dateTimeString == null || dateTimeString == "")
        {
            return null
        }

        var calendarDate: Date? = null

        // The en_US_POSIX locale keeps digits and field names in plain ASCII English, whatever the
        // device locale is.
        val format = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, enUSPosixLocale) as SimpleDateFormat
        val gc = GregorianCalendar()
        format.calendar = gc
        // parse(String) accepts a matching prefix and ignores the rest. A string with seconds and
        // a zone therefore already matches here, with the seconds and zone dropped and the time
        // read in the device time zone. A failure at this step is not logged.
        format.applyPattern("yyyy-MM-dd'T'HH:mm")
        
        try
        {
            calendarDate = format.parse(dateTimeString)
        }
        catch (ignored: Exception) { }

        // The fallback patterns run only when the minutes-only pattern failed.
        if (calendarDate == null)
        {
            // Check for UTC time
            if (dateTimeString.endsWith("Z"))
            {
                // Z is a quoted literal here, so no offset is applied. The time is read in the
                // formatter's current time zone.
                format.applyPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
                try
                {
                    calendarDate = format.parse(dateTimeString)
                }
                catch (exception: Exception)
                {
                    val params = arrayOf<Any>(dateTimeString)
                    ZYLog.log("Error calling DateHelper.parseISO8601DateTime Method params: " + Arrays.toString(
                        params
                    ), exception)
                    Log.e("date parsing", "Error parsing dates")
                }
            }
            else
            {
                // These patterns are tried in order and the first one that parses wins. Each
                // failure is logged, so one unparseable string can log up to four times.
                format.applyPattern("yyyy-MM-dd'T'HH:mm:ss")
                format.timeZone = TimeZone.getDefault()
                try
                {
                    calendarDate = format.parse(dateTimeString)
                }
                catch (exception: Exception)
                {
                    val params = arrayOf<Any>(dateTimeString)
                    ZYLog.log("Error calling DateHelper.parseISO8601DateTime Method params: " + Arrays.toString(params),
                        exception
                    )
                    Log.e("date parsing", "Error parsing dates")
                }
                
                if (calendarDate == null)
                {
                    format.applyPattern("yyyy-MM-dd HH:mm:ss")
                    format.timeZone = TimeZone.getDefault()
                    try
                    {
                        calendarDate = format.parse(dateTimeString)
                    }
                    catch (exception: Exception)
                    {
                        val params = arrayOf<Any>(dateTimeString)
                        ZYLog.log("Error calling DateHelper.parseISO8601DateTime Method params: " + Arrays.toString(
                            params
                        ), exception)
                        Log.e("date parsing", "Error parsing dates")
                    }
                }
                if (calendarDate == null)
                {
                    // This is the form produced by java.util.Date.toString().
                    format.applyPattern("EEE MMM dd HH:mm:ss z yyyy")
                    format.timeZone = TimeZone.getDefault()
                    try
                    {
                        calendarDate = format.parse(dateTimeString)
                    }
                    catch (exception: Exception)
                    {
                        val params = arrayOf<Any>(dateTimeString)
                        ZYLog.log("Error calling DateHelper.parseISO8601DateTime Method params: " + Arrays.toString(
                            params
                        ), exception)
                        Log.e("date parsing", "Error parsing dates")
                    }
                }
                if (calendarDate == null)
                {
                    format.applyPattern("yyyy-MM-dd'T'HH:mm:ssZ")
                    format.timeZone = TimeZone.getDefault()
                    try
                    {
                        calendarDate = format.parse(dateTimeString)
                    }
                    catch (exception: Exception)
                    {
                        val params = arrayOf<Any>(dateTimeString)
                        ZYLog.log("Error calling DateHelper.parseISO8601DateTime Method params: " + Arrays.toString(
                            params
                        ), exception)
                        Log.e("date parsing", "Error parsing dates")
                    }
                }
            }
        }
        // The result is null when every pattern fails, so callers must handle null.
        return calendarDate
    }

    private val enUSPosixLocale = Locale("en", "US", "POSIX")
    
}
