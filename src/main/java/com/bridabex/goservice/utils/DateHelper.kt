package com.bridabex.goservice.utils

import android.util.Log

import java.text.DateFormat
import java.text.ParseException
import java.text.ParsePosition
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
        // Only a string with nothing after the minutes matches here; one with seconds or a zone
        // goes on to the patterns below. A failure at this step is not logged.
        format.applyPattern("yyyy-MM-dd'T'HH:mm")
        
        try
        {
            calendarDate = format.parseWhole(dateTimeString)
        }
        catch (ignored: Exception) { }

        // The fallback patterns run only when the minutes-only pattern failed.
        if (calendarDate == null)
        {
            // Check for UTC time
            if (dateTimeString.endsWith("Z"))
            {
                // Z is a quoted literal here, so the time is read in UTC, the zone it names.
                format.applyPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
                format.timeZone = TimeZone.getTimeZone("UTC")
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
                    // A numeric offset after the seconds makes this fail, so the offset pattern
                    // below reads it.
                    calendarDate = format.parseWhole(dateTimeString)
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

    // parse(String) accepts a matching prefix and ignores the rest; this fails unless the whole
    // string matches.
    private fun SimpleDateFormat.parseWhole(text: String): Date
    {
        val position = ParsePosition(0)
        val date = parse(text, position)
        if (date == null || position.index < text.length) throw ParseException(text, position.index)
        return date
    }
    
}
