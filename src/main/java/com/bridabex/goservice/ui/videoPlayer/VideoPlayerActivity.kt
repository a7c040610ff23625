/*
 * Plays a video named in the launching intent. It prefers a finished copy in the public Downloads
 * folder; failing that, it streams the remote link over HTTP while queuing a DownloadManager
 * download to that same file for later runs. onCreate reads the link and name, onStart builds and
 * starts the player when a network or local copy exists, and onStop releases it and keeps the
 * position, which the next onStart seeks back to. As a player listener it shows the progress bar
 * while buffering and hides it once ready, and cache progress updates that bar's secondary
 * progress.
 */
package com.bridabex.goservice.ui.videoPlayer

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import com.danikula.videocache.CacheListener
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.jakewharton.rxbinding2.view.clicks
import com.bridabex.goservice.BaseActivity
import com.bridabex.goservice.R
import com.bridabex.goservice.utils.StoreListSingleton
import com.bridabex.goservice.utils.isNetworkAvailable
import com.bridabex.goservice.utils.showAlertMessage
import com.bridabex.goservice.utils.SHORT_THROTTLE_DURATION
import kotlinx.android.synthetic.main.activity_video_player.*
import kotlinx.android.synthetic.main.toolbar_custom.*
import java.io.File
import java.util.concurrent.TimeUnit

class VideoPlayerActivity : BaseActivity(), Player.EventListener, CacheListener {

    /**
     * Written by releaseExoPlayer and used as the seek target in initializeExoPlayer, so a
     * stop/start cycle resumes where playback was; it is 0 on the first start.
     */
    private var playbackPosition: Long = 0
    /**
     * Set to true by onStart only after initializeExoPlayer has returned, and read by onStop.
     */
    private var exoPlayerInitialized = false
    private lateinit var simpleExoPlayer: SimpleExoPlayer
    private lateinit var videoLink: String
    private lateinit var videoName: String
    private var retriedFileLoad = false

    /**
     * One meter instance goes both to the player builder and to the HTTP data source factory, so
     * streamed reads feed the same bandwidth estimate.
     */
    private val bandwidthMeter by lazy {
        DefaultBandwidthMeter()
    }

    private val adaptiveTrackSelectionFactory by lazy {
        // Create a track selection factory
        AdaptiveTrackSelection.Factory()
    }

    /**
     * Override onCreate function
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setChildActivity(this)
        setContentView(R.layout.activity_video_player, false, true, R.layout.toolbar_custom, false)

        setHomeButtonEnabled()

        // Shows an empty title when no store has been chosen or it has no key.
        toolbar_title.text = StoreListSingleton.chosenStoreSingleton?.storeKey?.toUpperCase() ?: ""

        // throttleFirst passes the first click and drops further clicks for
        // SHORT_THROTTLE_DURATION milliseconds, so a double tap calls goHome once; the
        // subscription is kept in compositeDisposable.
        toolbar_image.clicks()
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {
                    goHome()
                }.also {
                    compositeDisposable.add(it)
                }

        toolbar_title.clicks()
                .throttleFirst(SHORT_THROTTLE_DURATION, TimeUnit.MILLISECONDS)
                .subscribe {
                    goHome()
                }.also {
                    compositeDisposable.add(it)
                }

        // videoName is a bare name: checkVideoLocally and downloadData both append .mp4 to it.
        videoLink = intent.getStringExtra("video_link")
        videoName = intent.getStringExtra("video_name")

    }

    /**
     * Override onStart function
     */
    override fun onStart() {
        super.onStart()

        // The local check here only decides whether to build a player; prepareExoPlayer checks
        // again to pick the source.
        if (isNetworkAvailable(this) || checkVideoLocally(videoName) != null) {
            initializeExoPlayer()
            exoPlayerInitialized = true
        } else
            showAlertMessage(alertDialog, getString(R.string.no_internet_connection), getString(R.string.connection_error), getString(R.string.ok)) {
                // With neither a network nor a local copy, the player is never created and
                // exoPlayerInitialized stays false.
                finish()
            }
    }

    /**
     * Override onStop function
     */
    override fun onStop() {
        super.onStop()
        // simpleExoPlayer is lateinit and only assigned when onStart found a network or a local copy,
        // so releasing without this check would throw.
        if (exoPlayerInitialized)
            releaseExoPlayer()
    }

    /**
     * initializeExoPlayer
     */
    private fun initializeExoPlayer() {
        // Track selection uses the lazily created adaptive factory; load control and renderers are
        // the library defaults.
        simpleExoPlayer = SimpleExoPlayer.Builder(activity, DefaultRenderersFactory(activity))
                .setTrackSelector(DefaultTrackSelector(activity, adaptiveTrackSelectionFactory))
                .setLoadControl(DefaultLoadControl()).setBandwidthMeter(bandwidthMeter).build()
        // The source is prepared before the view is attached and the seek is made, so the seek
        // applies to this media.
        prepareExoPlayer()
        videoPlayerView.player = simpleExoPlayer
        simpleExoPlayer.seekTo(playbackPosition)
        simpleExoPlayer.playWhenReady = true

        simpleExoPlayer.addListener(this)
    }

    /**
     * releaseExoPlayer
     */
    private fun releaseExoPlayer() {
        // The position must be read before release, because it is needed by the next
        // initializeExoPlayer.
        playbackPosition = simpleExoPlayer.currentPosition
        simpleExoPlayer.removeListener(this)
        simpleExoPlayer.release()
    }

    /**
     * Prepare the player with the local copy if present, otherwise download and stream the video.
     */
    private fun prepareExoPlayer() {
        var mediaSource: MediaSource? = null

        val file = checkVideoLocally(videoName)
        if (file != null) {
            // From here on videoLink holds the local path instead of the remote URL.
            videoLink = file.absolutePath
            mediaSource = buildMediaSource(Uri.fromFile(file))
        } else {
            // The download and the stream fetch the same URL at once; for the name "intro" the
            // download lands in Downloads/intro.mp4, which a later start then plays from disk.
            downloadData(videoLink, videoName)
            mediaSource = buildExtractorMediaSource(Uri.parse(videoLink))
        }

        if (mediaSource != null) {
            simpleExoPlayer.prepare(mediaSource)
        }
    }

    /**
     * Build an HTTP media source for streaming.
     */
    private fun buildExtractorMediaSource(mediaUri: Uri): ProgressiveMediaSource {
        return ProgressiveMediaSource.Factory(DefaultHttpDataSourceFactory("userAgent", bandwidthMeter)).createMediaSource(MediaItem.fromUri(mediaUri))
    }

    /**
     * Build media source.
     */
    private fun buildMediaSource(mediaUri: Uri): MediaSource {
        // Unlike the HTTP-only factory, this factory reads the file URI built from the local copy.
        val dataSourceFactory = DefaultDataSourceFactory(activity, "userAgent")
        return ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(mediaUri))
    }

    /**
     * checkVideoLocally
     * @param fileName fileName
     * @return file
     */
    private fun checkVideoLocally(fileName: String): File? {
        val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // For the name "intro" this is the Downloads folder plus "intro.mp4", the same path
        // downloadData targets.
        val f = File(downloadDir, fileName + ".mp4")
        // The newest download to this file (the query lists newest first) must have finished: a
        // copy still being written, or left by a failed download, is no local copy.
        (getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager?)?.query(DownloadManager.Query())?.use { c ->
            while (c.moveToNext()) if (Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)) ?: "").path == f.absolutePath)
                return if (f.exists() && c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) f else null
        }
        // This is reached when no download row names this path, or when the service or cursor is
        // missing; then the file's presence alone decides.
        return if (f.exists()) f else null
    }

    /**
     * downloadData
     * @param uri uri
     * @param fileName fileName
     */
    private fun downloadData(uri: String, fileName: String) {
        val downloadUri = Uri.parse(uri)
        val request = DownloadManager.Request(downloadUri)
        request.setTitle("Data Download")
        request.setDescription("Downloading video: " + title + " ")
        // This destination must match the path built in checkVideoLocally, or later starts would
        // never find the finished file.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName + ".mp4")

        val manager = getSystemService(Context.DOWNLOAD_SERVICE)
        // Without a DownloadManager, nothing is queued and playback still streams.
        if (manager != null) {
            (manager as DownloadManager).enqueue(request)
        }
    }

    /**
     * These callbacks are left empty; of the player events, only onPlayerStateChanged reacts.
     */
    override fun onTimelineChanged(timeline: Timeline, manifest: Any?, reason: Int) {

    }

    override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {

    }

    override fun onLoadingChanged(isLoading: Boolean) {

    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        // Other states, such as idle or ended, leave the progress bar's visibility as it was.
        when (playbackState) {
            com.google.android.exoplayer2.Player.STATE_BUFFERING -> {
                videoProgressBar.visibility = View.VISIBLE
            }
            com.google.android.exoplayer2.Player.STATE_READY -> {
                videoProgressBar.visibility = View.INVISIBLE
            }
        }
    }

    override fun onRepeatModeChanged(repeatMode: Int) {

    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {

    }

    override fun onPlayerError(error: ExoPlaybackException) {

    }

    override fun onPositionDiscontinuity(reason: Int) {

    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {

    }

    override fun onSeekProcessed() {

    }

    override fun onCacheAvailable(cacheFile: File, url: String, percentsAvailable: Int) {
        // percentsAvailable becomes the bar's secondary progress, read on a 0 to 100 scale.
        videoProgressBar.secondaryProgress = percentsAvailable
    }
}
