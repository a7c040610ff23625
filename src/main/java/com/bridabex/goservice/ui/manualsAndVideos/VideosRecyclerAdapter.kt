/*
 * Binds manual and video items to rows that show a title and, when the item has a link, open that
 * link on a throttled tap. onCreateViewHolder inflates videos_row, and onBindViewHolder passes the
 * item at each position to the holder's populateHolder. There the link is checked: links
 * containing "goserviceapi" open in VideoPlayerActivity, and any other non-blank link is handed to
 * the system through an ACTION_VIEW intent.
 */
package com.bridabex.goservice.ui.manualsAndVideos

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.bridabex.goservice.R
import com.bridabex.goservice.data.response.ManualsVideosItem
import com.bridabex.goservice.ui.videoPlayer.VideoPlayerActivity
import com.bridabex.goservice.utils.inflate
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.videos_row.view.*

class VideosRecyclerAdapter(private val videosList: List<ManualsVideosItem>): RecyclerView.Adapter<VideosRecyclerAdapter.ViewHolder>() {

    // The adapter stores the parent's context each time a holder is created, and the field stays
    // null until the first one.
    var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideosRecyclerAdapter.ViewHolder {
        context = parent.context
        return ViewHolder(parent.inflate(R.layout.videos_row, false))
    }

    override fun getItemCount(): Int {
        return videosList.size
    }

    override fun onBindViewHolder(holder: VideosRecyclerAdapter.ViewHolder, position: Int) {
        // RecyclerView binds only positions below getItemCount, so the index stays within
        // videosList.
        holder.populateHolder(videosList[position])
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){

        /**
         * A null item leaves the row unbound, including its title. A null or blank link binds only
         * the title and removes the click handler a reused row may hold from an earlier item.
         */
        fun populateHolder(videoModel: ManualsVideosItem?){
            videoModel?.let {
                // isNullOrBlank also rejects whitespace-only links, so a link of "  " clears the
                // listener rather than binding one.
                if(!it.link.isNullOrBlank()) {

                    // Links served by the API play in-app; anything else opens externally
                    if(!it.link.orEmpty().contains("goserviceapi")) {
                        // Subscribing to RxView.clicks installs the click handler on the
                        // container, and throttleFirst drops taps within SHORT_THROTTLE_DURATION
                        // ms of the first one.
                        RxView.clicks(itemView.container)
                            .map(VoidToUnit)
                            .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                            .subscribe {
                                // The link is checked again at tap time, because the handler reads
                                // videoModel.link only when the tap happens.
                                if (!videoModel.link.isNullOrBlank()) {
                                    // ACTION_VIEW lets the system choose which app opens the link.
                                    // When no app can handle the URI, the tap does nothing.
                                    val browserIntent = Intent(Intent.ACTION_VIEW)
                                    // Uri.parse does not validate the link, so a malformed link
                                    // ends in the ActivityNotFoundException caught below.
                                    browserIntent.data = Uri.parse(videoModel.link)
                                    try {
                                        ContextCompat.startActivity(itemView.context, browserIntent, null)
                                    } catch (e: ActivityNotFoundException) {
                                    }
                                }
                            }
                    } else {
                        // Links served by the API get the same throttled tap, but it opens the
                        // in-app player instead of an external app.
                        RxView.clicks(itemView.container)
                            .map(VoidToUnit)
                            .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                            .subscribe {
                                if (!videoModel.link.isNullOrBlank()) {
                                    val intent = Intent(itemView.context, VideoPlayerActivity::class.java)
                                    // The player receives the link and the display text as extras
                                    // under "video_link" and "video_name".
                                    intent.putExtra("video_link", videoModel.link)
                                    intent.putExtra("video_name", videoModel.displayText)
                                    // There is no catch here because the intent names
                                    // VideoPlayerActivity explicitly.
                                    ContextCompat.startActivity(itemView.context, intent, null)
                                }
                            }
                    }
                } else {
                    itemView.container.setOnClickListener(null)
                }

                // The title is bound for every non-null item, whether or not it has a link.
                itemView.video_title.text = videoModel.displayText

            }
        }
    }
}
