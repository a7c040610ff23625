/*
 * Row view that fills itself from one NotesAndPicturesItem, always showing the parsed insert date
 * and the author, then either the note text or a horizontal strip of picture thumbnails depending
 * on itemType. Each thumbnail loads its image from the attachment path. Tapping a thumbnail opens
 * ImageFullScreenActivity with the attachment, uploader name and the same formatted date.
 * populateRow may be called again on the same instance: the picture branch removes old thumbnails
 * first, while the note branch only switches visibility.
 */
package com.bridabex.goservice.ui.uiComponents

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.bridabex.goservice.R
import com.bridabex.goservice.data.response.NotesAndPicturesItem
import com.bridabex.goservice.ui.notesAndPictures.ImageFullScreenActivity
import com.bridabex.goservice.utils.DateHelper
import com.bridabex.goservice.utils.NOTE_TYPE
import com.bridabex.goservice.utils.PICTURE_TYPE
import com.bridabex.goservice.utils.longDateFormatter
import com.bridabex.goservice.utils.loadUri

import io.reactivex.Observable
import io.reactivex.functions.Consumer

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.view_notes_and_pictures_row.view.*

class NotesAndPicturesRow @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        // attachToRoot is true, so the inflated children become children of this LinearLayout and
        // the synthetic view references used below resolve against it.
        LayoutInflater.from(context).inflate(R.layout.view_notes_and_pictures_row, this, true)
    }

    // topRow only toggles the extra padding view, so just the first row of a list gets the
    // additional spacing.
    fun populateRow(itemModel: NotesAndPicturesItem, topRow: Boolean) {
        if (topRow) {
            extra_padding_view.visibility = View.VISIBLE
        } else {
            extra_padding_view.visibility = View.GONE
        }

        top_content_container.visibility = View.VISIBLE

        // A null parse result gives an empty date, which is shown in the row and also sent on as
        // the imageDate extra.
        val date = DateHelper.dateFromISO8601String(itemModel.insertedDate)?.let { longDateFormatter.format(it) } ?: ""

        row_date.text = date
        row_author.text = itemModel.insertedByName

        // Any other itemType matches no branch, so title, text and thumbnails keep whatever the
        // previous populateRow call set.
        when (itemModel.itemType) {
            NOTE_TYPE -> {
                row_title.text = context.getString(R.string.message).toUpperCase()
                row_content_text.text = itemModel.note
                horizontal_scroll_view.visibility = View.GONE
                row_content_text.visibility = View.VISIBLE
            }
            PICTURE_TYPE -> {
                // Clear out any previous image views
                row_content_container.removeAllViews()

                horizontal_scroll_view.visibility = View.VISIBLE
                row_content_text.visibility = View.GONE

                row_title.text = context.getString(R.string.photos).toUpperCase()

                // With an empty or missing list the photo strip stays visible but holds no
                // thumbnails.
                if ((itemModel.workOrderAttachments?.size ?: 0) > 0) {
                    horizontal_scroll_view.visibility = View.VISIBLE
                    row_content_text.visibility = View.GONE

                    itemModel.workOrderAttachments?.forEach { attachment ->

                        var imageView = ImageView(row_content_container.context)
                        // The constructor takes raw pixels, so each thumbnail is 170 by 170 px,
                        // not dp, and the 20 px right margin spaces them along the strip.
                        val linearLayoutParams: LinearLayout.LayoutParams =
                            LinearLayout.LayoutParams(170, 170)

                        linearLayoutParams.rightMargin = 20

                        imageView.layoutParams = linearLayoutParams
                        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                        imageView.setBackgroundResource(R.drawable.rounder_corners_bg)
                        row_content_container.addView(imageView)

                        // Show image with the provided Url
                        val imagePath = attachment.path
                        // A null or blank path skips loading, so the thumbnail shows only its
                        // rounded background.
                        if (imagePath != null && !imagePath.isNullOrBlank()) {
                            loadUri(
                                context,
                                imagePath,
                                imageView,
                                true,
                                R.drawable.ic_image_not_found_placeholder
                            )
                        }

                        /** handle click events */
                        val obsClicks: Observable<Unit> = RxView.clicks(imageView)
                            .map(VoidToUnit)
                        // throttleFirst lets the first click through and drops any further clicks
                        // for the next 1000 ms, so a quick double tap opens the full-screen screen
                        // once.
                        obsClicks
                            .throttleFirst(
                                1000,
                                TimeUnit.MILLISECONDS
                            ) // this prevent multiple quick clicks singal send
                            .subscribe(object : Consumer<Unit> {
                                override fun accept(unit: Unit) {
                                    val intent = Intent(
                                        context,
                                        ImageFullScreenActivity::class.java
                                    )
                                    // The attachment is passed whole, and the receiving activity
                                    // must read it and the two extras below under these same key
                                    // strings.
                                    intent.putExtra(
                                        "imageObject",
                                        attachment
                                    )
                                    intent.putExtra("imageUploader", itemModel.insertedByName)
                                    intent.putExtra("imageDate", date)
                                    // The row's own context starts the activity, so the row must
                                    // be hosted in a context that can start activities.
                                    context.startActivity(intent)
                                }
                            })
                    }
                }
            }
        }
    }
}
