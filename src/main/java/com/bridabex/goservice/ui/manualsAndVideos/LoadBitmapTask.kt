/*
 * Grabs one video frame on a background thread and shows it in the ImageView through loadBitmap.
 * doInBackground opens the source given as the first parameter, stores the frame in the bitmap
 * field and returns it. onPreExecute calls loadBitmap first with whatever bitmap holds, which is
 * null on a fresh task. onPostExecute calls it again with the field once the frame is ready.
 */
package com.bridabex.goservice.ui.manualsAndVideos

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.AsyncTask
import android.os.Build
import android.widget.ImageView

import com.bridabex.goservice.utils.loadBitmap

import java.util.HashMap

class LoadBitmapTask: AsyncTask<String, Void, Bitmap?> {

    var imageView: ImageView? = null
    var bitmap: Bitmap? = null
    var context: Context? = null

    constructor(imgView: ImageView, ctx: Context) {
        imageView = imgView
        context = ctx
    }

    constructor() {}

    override fun doInBackground(vararg params: String): Bitmap?  {
        var mediaMetadataRetriever: MediaMetadataRetriever? = null
        try {
            mediaMetadataRetriever = MediaMetadataRetriever()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                mediaMetadataRetriever.setDataSource(params[0], HashMap())
            } else {
                mediaMetadataRetriever.setDataSource(params[0])
            }
            // getFrameAtTime takes microseconds, so 50000 asks for the frame nearest 50 ms into
            // the video; any failure leaves bitmap null.
            bitmap = mediaMetadataRetriever.getFrameAtTime(50000, MediaMetadataRetriever.OPTION_CLOSEST)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Runs on success and on failure, freeing the retriever in both cases.
            mediaMetadataRetriever?.release()
        }
        return bitmap
    }

    override fun onPreExecute() {
        super.onPreExecute()
        // Needs the two-argument constructor, because with the empty one both !! throw here.
        loadBitmap(context!!, bitmap, imageView!!)
    }

    override fun onPostExecute(result: Bitmap?) {
        super.onPostExecute(result)
        if (context != null && imageView != null) {
            loadBitmap(context!!, bitmap, imageView!!)
        }
    }
}
