/*
 * Checks that ZYLog writes text with a bare percent sign unchanged, formats text given arguments,
 * and keeps one day's calls in a single log file at today's dated path.
 */
package com.bridabex.goservice.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ZYLogTest {
    @Test
    fun textWithAPercentIsLoggedAsItIsAndTheDayKeepsOneFile() {
        ZYLog.log("Discount 50% applied")
        ZYLog.log("Store %s opened", "2001")
        // A percent text with no arguments goes through error as well; only the file count checks
        // this call.
        ZYLog.error("100% %d")
        val files = FileCenter().loadLogFiles()
        assertEquals(1, files.size)
        assertEquals(File(FileCenter().logsFilePathWithDate(Date())).absolutePath, files[0].fullPath)
        val text = FileCenter().readFile(files[0].fullPath)
        assertTrue(text.contains("Discount 50% applied") && text.contains("Store 2001 opened"))
    }
}
