/*
 * Single-method callback the log list uses to hand a file path to the activity.
 */
package com.bridabex.goservice.ui.settings.diagnostics

interface LogFilesCallback {
    fun onLogFileUploadClick(logFilePath: String)
}
