/*
 * Checks FileCenter's log directory housekeeping: pruning to a maximum count, leaving archives out
 * of the listing, and clearing every log.
 */
package com.bridabex.goservice.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class FileCenterTest {
    @Test
    fun theNewestLogsAreKeptAndArchivesAreNotListed() {
        val center = FileCenter()
        // The log directory is taken as the parent of a dated log path, so the test writes into
        // the same folder FileCenter reads.
        val logs = File(center.logsFilePathWithDate(Date())).parentFile!!
        listOf("FranchiseeLog-2026-01-01 09-00.log", "FranchiseeLog-2026-01-03 09-00.log", "FranchiseeLog-2026-01-02 09-00.log")
            .forEachIndexed { i, name -> File(logs, name).apply { writeText("day $i") }.setLastModified(1_000_000L * (i + 1)) }
        File(logs, "LogFiles_2001.zip").writeText("zip")

        center.setMaxNumberOfLogFiles(2)
        // With a maximum of 2, the two remaining logs are listed and the zip is not.
        assertEquals(listOf("FranchiseeLog-2026-01-02 09-00.log", "FranchiseeLog-2026-01-03 09-00.log"), center.loadLogFiles().map { it.name }.sorted())
        assertEquals(2, logs.list()!!.size)   // the archive went too

        center.removeAllLogFiles()
        assertEquals(0, center.loadLogFiles().size)
        // Reading a removed log gives null rather than throwing.
        assertNull(center.readFile(File(logs, "FranchiseeLog-2026-01-03 09-00.log").path))
    }
}
