/*
 * Binds log files to list rows. Each row shows the file name, its send button forwards the file's
 * full path to the LogFilesCallback, and tapping the row opens ReadLogActivity for that file. The
 * adapter only reads the list it is given, so showing a changed set of files means building a new
 * adapter, as the activity does.
 */
package com.bridabex.goservice.ui.settings.diagnostics

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding2.view.clicks
import com.bridabex.goservice.R
import com.bridabex.goservice.utils.FileCenter
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.inflate
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION
import java.util.concurrent.TimeUnit

class LogFilesRecyclerAdapter(
    private val logFilesList: List<FileCenter.SIFile>,
    private val callback: LogFilesCallback): RecyclerView.Adapter<LogFilesRecyclerAdapter.ViewHolder>() {

    /**
     * Set to the parent's context each time a row view is created; it stays null until the first
     * row is created.
     */
    var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        return ViewHolder(parent.inflate(R.layout.log_file_row, false))
    }

    override fun getItemCount(): Int {
        return logFilesList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Every row gets the same callback, together with the item at this position.
        holder.populateHolder(logFilesList[position], callback)
    }


    class ViewHolder (view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Runs on every bind, so a recycled row gets new click subscriptions for its current file.
         * Each subscription passes at most one click per SHORT_THROTTLE_DURATION milliseconds.
         */
        fun populateHolder(logFile: FileCenter.SIFile, callback: LogFilesCallback) {
            itemView.findViewById<TextView>(R.id.title).text = logFile.name

            itemView.findViewById<ImageButton>(R.id.send_log_button).clicks()
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {
                    ZYLog.logButtonClick("Send Log")
                    // Passes the full path rather than the displayed name, because the callback
                    // needs a file location to build the share URI.
                    callback.onLogFileUploadClick(logFile.fullPath)
                }

            itemView.findViewById<LinearLayout>(R.id.container).clicks()
                    .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                    .subscribe {
                        // Logs the title text currently shown in the row.
                        ZYLog.logSelection(itemView.findViewById<TextView>(R.id.title).text.toString())
                        val readLogActivity = Intent(itemView.context, ReadLogActivity::class.java)
                        // The SIFile object itself travels in the intent under the key log_file,
                        // so SIFile must be Serializable or Parcelable for this putExtra overload
                        // to compile.
                        readLogActivity.putExtra("log_file", logFile)
                        // The activity is started with no launch options.
                        ContextCompat.startActivity(itemView.context, readLogActivity, null)
                    }
        }


    }


}
