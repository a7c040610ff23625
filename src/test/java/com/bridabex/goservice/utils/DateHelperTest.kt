/*
 * Checks how DateHelper.dateFromISO8601String reads server date strings, formatting results in the
 * device's default zone or in UTC. Zone-less strings keep their wall-clock time, zoned ones are
 * converted, and missing or unreadable input gives null.
 */
package com.bridabex.goservice.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class DateHelperTest {
    private val local = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    /**
     * Null input and null results both pass through as null; other results are formatted to the
     * second in the default zone.
     */
    private fun parsed(s: String?) = DateHelper.dateFromISO8601String(s)?.let { local.format(it) }

    @Test
    fun serverDatesAreReadInTheirKnownForms() {
        // ISO dates without a zone are read to the second, in the device's zone
        assertEquals("2024-03-05 14:30:59", parsed("2024-03-05T14:30:59"))
        // A time without seconds reads with seconds set to zero.
        assertEquals("2024-03-05 14:30:00", parsed("2024-03-05T14:30"))
        assertEquals("2024-03-05 14:30:59", parsed("2024-03-05 14:30:59"))
        // Date.toString() output, with weekday, month name and zone, is also accepted and gives
        // back the same second.
        assertEquals("2024-03-05 14:30:59", parsed(java.util.Date(local.parse("2024-03-05 14:30:59")!!.time).toString()))
    }

    @Test
    fun zonedTimestampsKeepTheirSecondsAndZone() {
        val deviceZone = TimeZone.getDefault()
        // A non-UTC default zone makes any wrong handling of the Z or +0200 suffix show up as a
        // shifted hour; the finally block restores the zone for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"))
        try {
            val utc = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            assertEquals("2024-03-05 14:30:59", utc.format(DateHelper.dateFromISO8601String("2024-03-05T14:30:59Z")!!))
            // 14:30:59 at +0200 is 12:30:59 in UTC.
            assertEquals("2024-03-05 12:30:59", utc.format(DateHelper.dateFromISO8601String("2024-03-05T14:30:59+0200")!!))
        } finally {
            TimeZone.setDefault(deviceZone)
        }
    }

    @Test
    fun missingOrUnreadableDatesGiveNull() {
        assertNull(parsed(null))
        assertNull(parsed(""))
        assertNull(parsed("yesterday"))
    }
}
