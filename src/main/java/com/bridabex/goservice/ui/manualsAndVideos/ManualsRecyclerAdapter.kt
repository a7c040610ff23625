/*
 * Lists ManualsVideosItem entries as rows that show their titles. Tapping a row opens its link:
 * links containing "goserviceapi" open in PdfViewerActivity with the link and title as extras, and
 * any other link goes to an ACTION_VIEW intent. The adapter only hands the item at each position
 * to its ViewHolder, which sets up its own text and click handling on every bind.
 */
package com.bridabex.goservice.ui.manualsAndVideos

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.bridabex.goservice.R
import com.bridabex.goservice.data.response.ManualsVideosItem
import com.bridabex.goservice.ui.pdfViewer.PdfViewerActivity
import com.bridabex.goservice.utils.ZYLog
import com.bridabex.goservice.utils.inflate
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION

import io.reactivex.functions.Consumer

import java.util.concurrent.TimeUnit

class ManualsRecyclerAdapter(private val manualsList: List<ManualsVideosItem>) : RecyclerView.Adapter<ManualsRecyclerAdapter.ViewHolder>() {

    /**
     * Set from the parent on each onCreateViewHolder, so it stays null until the first row is
     * created; the holder itself uses itemView.context instead.
     */
    var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        return ViewHolder(parent.inflate(R.layout.manuals_row, false))
    }

    override fun getItemCount(): Int {
        return manualsList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // position indexes the list fixed at construction, so it stays within getItemCount's
        // range.
        holder.populateHolder(manualsList[position])
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        /**
         * A null item leaves the row untouched, so a recycled view keeps the previous item's title
         * and click handling.
         */
        fun populateHolder(manualModel: ManualsVideosItem?) {
            if (manualModel != null) {
                val textView = itemView.findViewById<TextView>(R.id.manual_title)
                textView.text = manualModel.displayText
                val rowContainer = itemView.findViewById<RelativeLayout>(R.id.container)

                val rowContainerObservable = RxView.clicks(rowContainer).map(VoidToUnit)
                // throttleFirst passes the first click and drops others for
                // SHORT_THROTTLE_DURATION ms, so a quick double tap opens one screen instead of
                // two.
                rowContainerObservable.throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS).subscribe(object: Consumer<Unit> {
                    override fun accept(t: Unit?) {
                        val url = manualModel.link
                        // A null link or one that is only whitespace, such as "  ", makes the tap
                        // do nothing and logs no selection.
                        if (url == null || url.isBlank()) return

                        ZYLog.logSelection(manualModel.displayText)
                        // Links served by the API open in the in-app PDF viewer, others in an external app
                        if (url.contains("goserviceapi")) {
                            val intent = Intent(itemView.context, PdfViewerActivity::class.java)
                            intent.putExtra("pdf_link", manualModel.link)
                            intent.putExtra("pdf_name", manualModel.displayText)
                            ContextCompat.startActivity(itemView.context, intent, null)
                        } else {
                            val intent = Intent(Intent.ACTION_VIEW)
                            // Uri.parse does not validate the string, so a malformed link only
                            // fails when no app accepts the intent.
                            intent.data = Uri.parse(url)
                            // When no app can handle the URI, the tap does nothing.
                            try {
                                ContextCompat.startActivity(itemView.context, intent, null)
                            } catch (e: ActivityNotFoundException) {
                            }
                        }
                    }
                })
            }
        }
    }
}
