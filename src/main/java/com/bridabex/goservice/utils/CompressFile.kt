/*
 * Writes a zip archive at dest holding each source path that is a regular file, with entries named
 * by file name only. zip() streams every file through one shared 2048-byte buffer, skips missing
 * sources, and logs rather than throws, so callers learn nothing of a failure.
 */
package com.bridabex.goservice.utils

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Zips the source files, in list order, into the destination file. Each entry is named after
 * its file.
 */
class CompressFile(private val sources: Array<String>, private val dest: String?) {

    fun zip() {
        if (dest == null) {
            ZYLog.log("No destination for the archive.")
            return
        }
        try {
            // use closes the whole stream chain and finishes the archive; any existing file at
            // dest is overwritten.
            ZipOutputStream(BufferedOutputStream(FileOutputStream(dest))).use { out ->
                val buffer = ByteArray(BUFFER_SIZE)
                for (source in sources) {
                    val file = File(source)
                    // Directories and missing paths are skipped instead of ending the run.
                    if (!file.isFile) {
                        ZYLog.log("Skipping missing file %s", source)
                        continue
                    }
                    BufferedInputStream(FileInputStream(file), BUFFER_SIZE).use { input ->
                        out.putNextEntry(ZipEntry(file.name))
                        // A 5000-byte file is copied as 2048, 2048 and 904 bytes; then read
                        // returns -1.
                        var count = input.read(buffer, 0, BUFFER_SIZE)
                        while (count != -1) {
                            out.write(buffer, 0, count)
                            count = input.read(buffer, 0, BUFFER_SIZE)
                        }
                        out.closeEntry()
                    }
                }
            }
        } catch (e: IOException) {
            ZYLog.log("Unable to zip files: %s", e.message)
        }
    }

    companion object {
        private const val BUFFER_SIZE = 2048
    }
}
