/*
 * Stands in for media3's HLS module (androidx.media3:media3-exoplayer-hls), which no registry here
 * serves. DefaultMediaSourceFactory finds HlsMediaSource.Factory by its name, as it finds the real
 * one. The source loads the playlist through the player's data source (so the stream headers go
 * with it), follows a master playlist to its first variant, and plays the listed segments one after
 * the other as progressive streams (MPEG-TS or MP4, read by media3's own extractors). A live
 * playlist plays the window it lists when it is loaded; there is no adaptive switching.
 */
package androidx.media3.exoplayer.hls

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Timeline
import androidx.media3.common.util.UriUtil
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.CompositeMediaSource
import androidx.media3.exoplayer.source.ConcatenatingMediaSource2
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.Allocator
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.Loader
import androidx.media3.exoplayer.upstream.ParsingLoadable
import java.io.IOException

class HlsMediaSource private constructor(
    private val mediaItem: MediaItem,
    private val dataSourceFactory: DataSource.Factory
) : CompositeMediaSource<Unit>() {

    class Factory(private val dataSourceFactory: DataSource.Factory) : MediaSource.Factory {
        override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider): MediaSource.Factory = this
        override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy): MediaSource.Factory = this
        override fun getSupportedTypes(): IntArray = intArrayOf(C.CONTENT_TYPE_HLS)
        override fun createMediaSource(mediaItem: MediaItem): MediaSource = HlsMediaSource(mediaItem, dataSourceFactory)
    }

    /** A playlist's entries: variant playlists for a master playlist, else segments with their seconds. */
    private class Playlist(val variants: List<Uri>, val segments: List<Pair<Uri, Double>>)

    private var loader: Loader? = null
    private var segments: MediaSource? = null
    private var loadError: IOException? = null

    override fun getMediaItem(): MediaItem = mediaItem

    override fun prepareSourceInternal(mediaTransferListener: TransferListener?) {
        super.prepareSourceInternal(mediaTransferListener)
        loader = Loader("HlsMediaSource")
        load(mediaItem.localConfiguration!!.uri)
    }

    private fun load(uri: Uri) {
        val loadable = ParsingLoadable(dataSourceFactory.createDataSource(), uri, C.DATA_TYPE_MANIFEST) { base, stream ->
            parse(base, stream.bufferedReader().readLines())
        }
        loader?.startLoading(loadable, object : Loader.Callback<ParsingLoadable<Playlist>> {
            override fun onLoadCompleted(loadable: ParsingLoadable<Playlist>, elapsedRealtimeMs: Long, loadDurationMs: Long) {
                val playlist = loadable.result ?: return
                if (playlist.variants.isNotEmpty()) return load(playlist.variants.first())
                if (playlist.segments.isEmpty()) {
                    loadError = IOException("HLS playlist lists no segments: $uri")
                    return
                }
                val builder = ConcatenatingMediaSource2.Builder().setMediaItem(mediaItem)
                    .setMediaSourceFactory(ProgressiveMediaSource.Factory(dataSourceFactory))
                playlist.segments.forEach { (segment, seconds) ->
                    builder.add(MediaItem.fromUri(segment), (seconds * 1000).toLong())
                }
                segments = builder.build().also { prepareChildSource(Unit, it) }
            }

            override fun onLoadCanceled(loadable: ParsingLoadable<Playlist>, elapsedRealtimeMs: Long, loadDurationMs: Long, released: Boolean) = Unit

            override fun onLoadError(
                loadable: ParsingLoadable<Playlist>,
                elapsedRealtimeMs: Long,
                loadDurationMs: Long,
                error: IOException,
                errorCount: Int
            ): Loader.LoadErrorAction {
                loadError = error
                return Loader.DONT_RETRY
            }
        }, 0)
    }

    // The reference after each #EXT-X-STREAM-INF or #EXTINF line, resolved against the playlist's URI.
    private fun parse(base: Uri, lines: List<String>): Playlist {
        val variants = mutableListOf<Uri>()
        val segments = mutableListOf<Pair<Uri, Double>>()
        var pendingSeconds: Double? = null
        var pendingVariant = false
        for (raw in lines) {
            val line = raw.trim()
            when {
                line.startsWith("#EXT-X-STREAM-INF") -> pendingVariant = true
                line.startsWith("#EXTINF:") -> pendingSeconds = line.removePrefix("#EXTINF:").substringBefore(',').toDoubleOrNull() ?: 0.0
                line.isEmpty() || line.startsWith("#") -> Unit
                pendingVariant -> { variants += UriUtil.resolveToUri(base.toString(), line); pendingVariant = false }
                pendingSeconds != null -> { segments += UriUtil.resolveToUri(base.toString(), line) to pendingSeconds!!; pendingSeconds = null }
            }
        }
        return Playlist(variants, segments)
    }

    override fun maybeThrowSourceInfoRefreshError() {
        loadError?.let { throw it }
        super.maybeThrowSourceInfoRefreshError()
    }

    override fun onChildSourceInfoRefreshed(childSourceId: Unit, mediaSource: MediaSource, newTimeline: Timeline) {
        refreshSourceInfo(newTimeline)
    }

    override fun createPeriod(id: MediaSource.MediaPeriodId, allocator: Allocator, startPositionUs: Long): MediaPeriod =
        segments!!.createPeriod(id, allocator, startPositionUs)

    override fun releasePeriod(mediaPeriod: MediaPeriod) {
        segments?.releasePeriod(mediaPeriod)
    }

    override fun releaseSourceInternal() {
        super.releaseSourceInternal()
        loader?.release()
        loader = null
        segments = null
        loadError = null
    }
}
