/*
 * Robolectric tests cover the manuals and videos screen and the PDF viewer and video player it
 * starts. A manual is downloaded and drawn, and a video streams from the backend and later plays
 * from its finished download while offline. A partly written download is not played, and rows with
 * an empty link or a link no app opens neither open the wrong thing nor crash. Same-named PDFs are
 * kept apart and can be shared. ShadowPdfProcessor replaces the native PDF engine, counting pages
 * from the file's text and drawing nothing.
 */
package com.bridabex.goservice.ui.manualsAndVideos

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Environment
import android.view.View
import android.widget.TextView
import backend.BackendStandIn
import com.bridabex.goservice.AppHost
import com.bridabex.goservice.R
import com.bridabex.goservice.ui.equipmentDetails.openDetails
import com.bridabex.goservice.ui.pdfViewer.PdfViewerActivity
import com.bridabex.goservice.ui.videoPlayer.VideoPlayerActivity
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileInputStream
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.LoadParams
import android.graphics.pdf.PdfProcessor
import android.graphics.pdf.RenderParams
import android.os.ParcelFileDescriptor
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import io.reactivex.plugins.RxJavaPlugins
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.net.URL

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfProcessor::class])
class ManualsVideosActivityTest {
    private lateinit var backend: BackendStandIn

    @Before fun setUp() { backend = AppHost.startBackend() }
    @After fun tearDown() { backend.stop() }

    /**
     * Lists the PDFs in the app's external files directory, where the viewer's downloads are
     * checked; the !! make the test fail at once if the directory or its listing is null.
     */
    private fun pdfs(context: Context) = context.getExternalFilesDir(null)!!.listFiles()!!.filter { it.name.endsWith(".pdf") }

    /** The pages a PDF view shows. */
    private fun pages(view: View): Int = if (view is ImageView) 1 else (view as? ViewGroup)?.let { g -> (0 until g.childCount).sumOf { pages(g.getChildAt(it)) } } ?: 0

    /** Plays [video] and returns the address the player was given. */
    private fun play(video: Intent): String {
        val controller = Robolectric.buildActivity(VideoPlayerActivity::class.java, video).setup()
        // The address is read from the player's current media item, so the check does not depend
        // on playback actually starting.
        val uri = controller.get().findViewById<PlayerView>(R.id.videoPlayerView).player!!.currentMediaItem!!.playbackProperties!!.uri
        // The activity is torn down so that a later call starts a fresh player from the same
        // intent.
        controller.pause().stop().destroy()
        return uri.toString()
    }

    /** C7: a manual opens in the PDF viewer from the stand-in; a video plays, and later plays offline. */
    @Test
    fun manualsOpenInTheViewerAndVideosPlayAlsoOffline() {
        val ed = openDetails(backend, AppHost.signIn(backend), "HM5-2001")
        ed.findViewById<View>(R.id.manuals_videos_button).findViewById<View>(R.id.button_container).performClick()
        val manuals = Robolectric.buildActivity(ManualsVideosActivity::class.java, AppHost.nextStarted(ed)).setup().get()
        // Waits until the loading wrapper stops showing progress, meaning the manuals have been
        // answered.
        AppHost.await("the manuals") { !manuals.loadingWrapper.isLoading }

        AppHost.rows(manuals.findViewById(R.id.manuals_recycler_view)).single { it.findViewById<TextView>(R.id.manual_title).text == "Convection 5 Manual" }
            .findViewById<View>(R.id.container).performClick()
        val viewer = Robolectric.buildActivity(PdfViewerActivity::class.java, AppHost.nextStarted(manuals)).setup().get()
        AppHost.await("the manual downloaded and shown") { !viewer.loadingWrapper.isLoading }
        // ISO-8859-1 maps every byte to one character, so binary PDF bytes decode without error
        // and the header can be checked; single() also asserts exactly one PDF was downloaded.
        assertTrue(String(pdfs(viewer).single().readBytes(), Charsets.ISO_8859_1).startsWith("%PDF"))
        // One page is expected because the shadow engine counted a single page object in the
        // downloaded file.
        assertEquals(1, pages(viewer.findViewById(R.id.pdfView)))

        manuals.findViewById<View>(R.id.videos_button).performClick()
        AppHost.rows(manuals.findViewById(R.id.videos_recycler_view)).single().findViewById<View>(R.id.container).performClick()
        val video = AppHost.nextStarted(manuals)
        // The first play streams from the backend's file address and, as the next assert shows,
        // also queues one download.
        assertEquals(backend.url() + "goserviceapi/files/hm5-racks.mp4", play(video))
        val downloads = AppHost.app.getSystemService(DownloadManager::class.java)
        assertEquals(1, shadowOf(downloads).requestCount)

        // the download manager's copy arrives; then the network goes
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Loading the racks.mp4").apply {
            // The test writes the finished file itself under the video's title in the public
            // Downloads directory, then marks the request successful and removes the active
            // network.
            parentFile!!.mkdirs(); writeBytes(URL(backend.url() + "goserviceapi/files/hm5-racks.mp4").readBytes())
        }
        shadowOf(shadowOf(downloads).getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL)
        shadowOf(AppHost.app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // With the download finished and no network, the player is given a local file: address.
        assertTrue(play(video).startsWith("file:"))
    }

    /** A video whose download is still writing its file streams again, and is not played from the part written. */
    @Test
    fun videoStillDownloadingStreams() {
        AppHost.signIn(backend)
        val link = backend.url() + "goserviceapi/files/hm5-racks.mp4"
        val video = Intent(AppHost.app, VideoPlayerActivity::class.java).putExtra("video_link", link).putExtra("video_name", "Racks in part")
        // Before any file exists the video streams from its link.
        assertEquals(link, play(video))
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Racks in part.mp4").apply {
            // Only the first 1000 bytes are written and no download status is set, so the file
            // looks like a download still in progress and the player must keep streaming.
            parentFile!!.mkdirs(); writeBytes(URL(link).readBytes().copyOf(1000))
        }
        assertEquals(link, play(video))
    }

    /** Opens the manuals and videos of the convection oven's model after adding a video with no link and a manual and a video with a link no app opens. */
    private fun openWithOddLinks(): ManualsVideosActivity {
        AppHost.signIn(backend)
        val model = AppHost.item(backend, "models", "equipmentModelId", 21)
        synchronized(backend) {
            // A video with an empty link, used by the test that expects its row to open nothing.
            model.getAsJsonArray("videos").add(JsonObject().apply { addProperty("displayText", "Coming soon"); addProperty("link", "") })
            model.getAsJsonArray("videos").add(JsonObject().apply { addProperty("displayText", "Maker's videos"); addProperty("link", "www.heatmaster.example/videos") })
            model.getAsJsonArray("manuals").add(JsonObject().apply { addProperty("displayText", "Maker's manual"); addProperty("link", "www.heatmaster.example/manual") })
        }
        // The screen is started directly with 21, the same id as the model edited above.
        val manuals = Robolectric.buildActivity(ManualsVideosActivity::class.java,
            Intent(AppHost.app, ManualsVideosActivity::class.java).putExtra("work_order_object", 21)).setup().get()
        AppHost.await("the manuals") { !manuals.loadingWrapper.isLoading }
        manuals.findViewById<View>(R.id.videos_button).performClick()
        return manuals
    }

    /** A video row reused for a video with no link opens nothing, not the video it showed before. */
    @Test
    fun reusedVideoRowWithoutLinkOpensNothing() {
        val manuals = openWithOddLinks()
        val videos = manuals.findViewById<RecyclerView>(R.id.videos_recycler_view)
        // Row 0 is rebound to position 1, the empty-link video, so one view holder shows a
        // different video and its click must not reuse the link bound before.
        val row = AppHost.rows(videos)[0]
        (videos.adapter as VideosRecyclerAdapter).onBindViewHolder(videos.getChildViewHolder(row) as VideosRecyclerAdapter.ViewHolder, 1)
        assertEquals("Coming soon", row.findViewById<TextView>(R.id.video_title).text.toString())
        row.findViewById<View>(R.id.container).performClick()
        // The click started no activity.
        assertNull(shadowOf(manuals).nextStartedActivity)
    }

    /** A video or manual link that no app opens leaves the app running. */
    @Test
    fun linksNoAppOpensDoNotCrash() {
        val manuals = openWithOddLinks()
        val errors = mutableListOf<Throwable>()
        // Errors reaching RxJava's global handler are collected instead of crashing the test, so
        // the final assert can list them.
        RxJavaPlugins.setErrorHandler { errors.add(it) }
        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent no
        // activity resolves, as a device would.
        shadowOf(AppHost.app).checkActivities(true)
        try {
            // Row 2 is the video whose link no app opens; the list then switches to manuals, and
            // the manual with such a link is clicked.
            AppHost.rows(manuals.findViewById(R.id.videos_recycler_view))[2].findViewById<View>(R.id.container).performClick()
            manuals.findViewById<View>(R.id.manuals_button).performClick()
            AppHost.rows(manuals.findViewById(R.id.manuals_recycler_view)).single { it.findViewById<TextView>(R.id.manual_title).text == "Maker's manual" }
                .findViewById<View>(R.id.container).performClick()
        } finally {
            // Resetting in finally keeps the collecting handler from leaking into other tests even
            // if a click throws.
            RxJavaPlugins.reset()
        }
        assertEquals(listOf<Throwable>(), errors)
    }

    /** Two PDFs of one name (QR codes of two units of one make) are downloaded apart; the QR can be shared. */
    @Test
    fun pdfViewerKeepsSameNamedFilesApartAndShares() {
        AppHost.signIn(backend)
        fun open(unit: Int) = Robolectric.buildActivity(PdfViewerActivity::class.java, Intent(AppHost.app, PdfViewerActivity::class.java)
            .putExtra("pdf_link", backend.url() + "files/qr-$unit.pdf").putExtra("pdf_name", "Refrigerator FrostCo")
            .putExtra("is_qr", true).putExtra("share_enabled", true)).setup().get()
            .also { v -> AppHost.await("QR $unit") { !v.loadingWrapper.isLoading } }
        open(101)
        val second = open(105)
        // Both units are opened under the same PDF name, yet two separate files must exist
        // afterwards.
        assertEquals(2, pdfs(second).size)

        shadowOf(second).clickMenuItem(R.id.menu_item_share)
        // Sharing starts a chooser, and the send intent it wraps is read from EXTRA_INTENT.
        val share = AppHost.nextStarted(second).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("application/pdf", share.type)
    }
}

/** The host has no native PDF engine: the pages are counted in the file and drawn blank. */
@Implements(value = PdfProcessor::class, isInAndroidSdk = false)
class ShadowPdfProcessor {
    /**
     * Page count of the file most recently given to create.
     */
    private var pages = 0

    @Implementation
    fun create(input: ParcelFileDescriptor, params: LoadParams?) {
        val text = String(FileInputStream(input.fileDescriptor).readBytes(), Charsets.ISO_8859_1)
        // Counts page objects in the raw text; the \b keeps the page tree's /Type /Pages from
        // matching, so a file holding one /Type /Page and one /Type /Pages gives 1.
        pages = Regex("/Type\\s*/Page\\b").findAll(text).count()
    }

    @Implementation fun getNumPages() = pages
    /**
     * Every page reports this fixed width and height, whatever the file says.
     */
    @Implementation fun getPageWidth(index: Int) = 612
    @Implementation fun getPageHeight(index: Int) = 792
    /**
     * Rendering does nothing, so every page bitmap stays blank.
     */
    @Implementation fun renderPage(index: Int, bitmap: Bitmap, clip: Rect?, transform: Matrix?, params: RenderParams?, forPrinting: Boolean) {}
    @Implementation fun retainPage(index: Int) {}
    @Implementation fun releasePage(index: Int) {}
    @Implementation fun ensurePdfDestroyed() {}
}
