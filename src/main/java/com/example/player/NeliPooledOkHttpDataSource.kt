/*
 * Streams HTTP media for the player through a shared OkHttp call factory, following Media3's data
 * source contract. The nested factory copies its default headers into each new source. open builds
 * the request from host-chosen base headers, those properties and the spec's own headers, then
 * adds a Range header. It executes the call synchronously and skips ahead locally if the server
 * ignored the range. read draws from the body until the computed byte count or end of stream, and
 * close ends the transfer and releases the response, so every open must precede read and be paired
 * with close.
 */
package com.example.player

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import com.example.data.NeliTvRepository
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import okhttp3.Call
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

/**
 * [HttpDataSource] that issues its requests through a caller-supplied OkHttp
 * [Call.Factory], so every player instance can share the same client.
 *
 * Supports header forwarding, Range requests and reports failures as
 * `HttpDataSourceException` / `InvalidResponseCodeException`.
 */
class NeliPooledOkHttpDataSource(
    private val callFactory: Call.Factory,
    private val defaultStreamUrl: String?
) : BaseDataSource(true), HttpDataSource {

    /**
     * Holds default headers that are copied into each source at creation, so later changes to the
     * factory don't reach sources already created.
     */
    class Factory(
        private val callFactory: Call.Factory,
        private val streamUrl: String?
    ) : HttpDataSource.Factory {

        private val customProperties = HttpDataSource.RequestProperties()

        override fun setDefaultRequestProperties(defaultRequestProperties: MutableMap<String, String>): HttpDataSource.Factory {
            // Replaces, rather than merges, any earlier defaults.
            customProperties.clearAndSet(defaultRequestProperties)
            return this
        }

        override fun createDataSource(): HttpDataSource {
            val source = NeliPooledOkHttpDataSource(callFactory, streamUrl)
            // Goes through setRequestProperty so the defaults land in the per-source map the
            // caller can later edit or clear.
            customProperties.snapshot.forEach { (name, value) ->
                source.setRequestProperty(name, value)
            }
            return source
        }
    }

    private val requestProperties = HttpDataSource.RequestProperties()

    /**
     * Used by getUri as a fallback and by read for error reports; cleared by close.
     */
    private var currentDataSpec: DataSpec? = null
    private var response: Response? = null
    private var responseBody: ResponseBody? = null
    private var responseInputStream: InputStream? = null
    /**
     * Guards transferEnded so it fires once per successful open, even if close is called
     * repeatedly or after a failed open.
     */
    private var opened = false
    private var bytesRead = 0L
    /**
     * LENGTH_UNSET means unbounded, so read then stops only at end of stream.
     */
    private var bytesToRead = C.LENGTH_UNSET.toLong()

    override fun setRequestProperty(name: String, value: String) {
        requestProperties[name] = value
    }

    override fun clearRequestProperty(name: String) {
        requestProperties.remove(name)
    }

    override fun clearAllRequestProperties() {
        requestProperties.clear()
    }

    /**
     * Returns -1 when no response is held, for example before open or after close.
     */
    override fun getResponseCode(): Int = response?.code ?: -1

    override fun getResponseHeaders(): Map<String, List<String>> =
        response?.headers?.toMultimap() ?: emptyMap()

    /**
     * Prefers the URL of the final request, which reflects redirects OkHttp followed, and
     * otherwise falls back to the spec URI.
     */
    override fun getUri(): Uri? =
        response?.request?.url?.toString()?.let { Uri.parse(it) } ?: currentDataSpec?.uri

    override fun open(dataSpec: DataSpec): Long {
        // The per-open state is reset before anything can throw, so a failed open leaves no stale
        // counts.
        currentDataSpec = dataSpec
        bytesRead = 0L
        bytesToRead = C.LENGTH_UNSET.toLong()
        transferInitializing(dataSpec)

        val uriString = dataSpec.uri.toString()
        val requestBuilder = Request.Builder().url(uriString)
        // Header selection falls back to the default stream URL when the spec URI is blank.
        val rawUrl = uriString.ifBlank { defaultStreamUrl.orEmpty() }

        // Host-specific or browser-like default headers first, then user-set
        // headers AFTER the defaults so they take precedence.
        val resolvedHeaders = mutableMapOf<String, String>()
        // Matching is a case-insensitive substring search over the whole URL, so a marker anywhere
        // in the path or query selects this branch.
        val lower = rawUrl.lowercase()
        when {
            lower.contains("nelitv.online") ||
                lower.contains("azamtvltd.co.tz") ||
                lower.contains("streamzone.fun") ||
                lower.contains("cdn77.org") ||
                lower.contains("/live/eds/") ||
                lower.contains("/api/proxy-stream") -> {
                resolvedHeaders.putAll(
                    NeliTvRepository.buildStreamPlayerHeaders(rawUrl)
                )
                // Added after the repository headers, so these win on a shared name.
                resolvedHeaders.putAll(TokenManager.buildExoPlayerHeaders(rawUrl))
            }
            else -> {
                // Any other host gets a generic browser user agent and accepts any content type.
                resolvedHeaders["User-Agent"] = DEFAULT_USER_AGENT
                resolvedHeaders["Accept"] = "*/*"
            }
        }
        // Later putAll calls overwrite earlier entries, giving the order base headers, then source
        // properties, then spec headers, but only for keys that match exactly in case.
        resolvedHeaders.putAll(requestProperties.snapshot)
        resolvedHeaders.putAll(dataSpec.httpRequestHeaders)

        for ((key, value) in resolvedHeaders) {
            // Drops blank names or values instead of sending them empty.
            if (key.isBlank() || value.isBlank()) continue
            // Hop-by-hop headers are left to OkHttp.
            if (key.equals("Connection", ignoreCase = true) ||
                key.equals("Keep-Alive", ignoreCase = true) ||
                key.equals("Transfer-Encoding", ignoreCase = true) ||
                key.equals("Upgrade", ignoreCase = true)
            ) continue
            // header() replaces an earlier value under the same name, matched case-insensitively,
            // so of two keys differing only in case the later inserted one is sent.
            requestBuilder.header(key, value)
        }

        // Range header for resumes / seeks.
        if (dataSpec.position > 0 || dataSpec.length != C.LENGTH_UNSET.toLong()) {
            // Position 1000 with length 500 gives bytes=1000-1499, while position 1000 with unset
            // length gives the open-ended bytes=1000-.
            val sb = StringBuilder("bytes=")
            sb.append(dataSpec.position).append("-")
            if (dataSpec.length != C.LENGTH_UNSET.toLong()) {
                sb.append(dataSpec.position + dataSpec.length - 1)
            }
            requestBuilder.header("Range", sb.toString())
        }

        // Only HEAD is honoured; any other method is sent as GET, and no request body is attached.
        if (dataSpec.httpMethod == DataSpec.HTTP_METHOD_HEAD) {
            requestBuilder.head()
        } else {
            requestBuilder.get()
        }

        val call = callFactory.newCall(requestBuilder.build())
        val body: Response = try {
            // Blocks the caller's thread until the response headers arrive.
            call.execute()
        } catch (e: IOException) {
            throw HttpDataSource.HttpDataSourceException.createForIOException(
                e, dataSpec, HttpDataSource.HttpDataSourceException.TYPE_OPEN
            )
        }
        response = body
        val responseBody = body.body
        this.responseBody = responseBody

        val status = body.code
        // isSuccessful accepts only 2xx codes.
        if (!body.isSuccessful) {
            val rawHeaders = body.headers.toMultimap()
            val errorBody = try {
                // Reads the error body fully so it can be attached to the exception, and a failed
                // read becomes an empty array so the status error is still thrown.
                responseBody?.bytes() ?: ByteArray(0)
            } catch (_: Exception) {
                ByteArray(0)
            }
            // Releases the response before throwing, so nothing stays held even if close is never
            // called.
            closeQuietly()
            throw HttpDataSource.InvalidResponseCodeException(
                status, body.message, null, rawHeaders, dataSpec, errorBody
            )
        }

        // Compute effective byte range.
        val stream: InputStream? = responseBody?.byteStream()
        // A 200 reply to a ranged request carries the resource from byte zero, so the start must
        // be skipped locally, whereas a 206 is taken to already begin at the position.
        val effectivePosition = if (status == 200 && dataSpec.position > 0) {
            dataSpec.position
        } else 0L

        // Caps local skipping at 2 MiB, so a farther start on a 200 reply fails with a
        // read-position error instead of downloading everything up to it.
        if (effectivePosition > MAX_SKIP_BYTES) {
            closeQuietly()
            throw DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE)
        }

        // Skip ahead for Range starts when the server returned 200 instead of 206.
        if (effectivePosition > 0 && stream != null) {
            try {
                val skipBuffer = ByteArray(SKIP_BUFFER_SIZE)
                var remaining = effectivePosition
                while (remaining > 0) {
                    // Reads at most 8 KiB per pass and never past the target; skipping 20000 bytes
                    // takes passes of 8192, 8192 and 3616.
                    val read = stream.read(skipBuffer, 0, minOf(remaining, SKIP_BUFFER_SIZE.toLong()).toInt())
                    // A body that ends early leaves the stream exhausted, so later reads return
                    // end of input.
                    if (read == -1) break
                    remaining -= read
                }
            } catch (e: IOException) {
                closeQuietly()
                throw HttpDataSource.HttpDataSourceException.createForIOException(
                    e, dataSpec, HttpDataSource.HttpDataSourceException.TYPE_OPEN
                )
            }
        }

        var contentLength = responseBody?.contentLength() ?: -1L
        // A 200 reply of 10000 bytes with position 3000 yields 7000, while a 206 keeps
        // effectivePosition 0 and its length untouched.
        if (contentLength >= 0 && effectivePosition > 0) {
            // contentLength is the range length when 206; subtract skipped
            // bytes when 200 was returned so the caller sees the suffix.
            contentLength = (contentLength - effectivePosition).coerceAtLeast(0)
        }

        // The requested length wins over the reported one, even if the body turns out shorter.
        bytesToRead = when {
            dataSpec.length != C.LENGTH_UNSET.toLong() -> dataSpec.length
            contentLength >= 0 -> contentLength
            else -> C.LENGTH_UNSET.toLong()
        }

        responseInputStream = stream
        opened = true
        // Marked opened only after every failure point, so transferEnded runs only for transfers
        // that started.
        transferStarted(dataSpec)
        return bytesToRead
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        // Returns 0 for a zero-length request before checking for end of data.
        if (length == 0) return 0
        var safeLength = length
        if (bytesToRead != C.LENGTH_UNSET.toLong()) {
            val remaining = bytesToRead - bytesRead
            if (remaining <= 0) return C.RESULT_END_OF_INPUT
            // With bytesToRead 1000 and bytesRead 900, a request for 4096 is cut to 100.
            safeLength = minOf(safeLength.toLong(), remaining).toInt()
        }
        // A missing stream, as with no body, reads as end of input.
        val stream = responseInputStream ?: return C.RESULT_END_OF_INPUT
        // If the source was closed mid-read, a placeholder spec with an empty URI goes into the
        // error.
        val read = try {
            stream.read(buffer, offset, safeLength)
        } catch (e: InterruptedIOException) {
            throw HttpDataSource.HttpDataSourceException.createForIOException(
                e, currentDataSpec ?: DataSpec(Uri.EMPTY),
                HttpDataSource.HttpDataSourceException.TYPE_READ
            )
        } catch (e: IOException) {
            throw HttpDataSource.HttpDataSourceException.createForIOException(
                e, currentDataSpec ?: DataSpec(Uri.EMPTY),
                HttpDataSource.HttpDataSourceException.TYPE_READ
            )
        }
        if (read == -1) return C.RESULT_END_OF_INPUT
        // Counts only bytes delivered after any skip, matching how bytesToRead was computed.
        bytesRead += read
        bytesTransferred(read)
        return read
    }

    override fun close() {
        if (opened) {
            opened = false
            transferEnded()
        }
        // Runs even when not opened, so anything held after a partial open is still released.
        closeQuietly()
        currentDataSpec = null
    }

    private fun closeQuietly() {
        // Closes the stream, body and response in turn, each guarded so one failure doesn't stop
        // the rest, and nulls them so repeat calls do nothing.
        try { responseInputStream?.close() } catch (_: Exception) {}
        responseInputStream = null
        try { responseBody?.close() } catch (_: Exception) {}
        responseBody = null
        try { response?.close() } catch (_: Exception) {}
        response = null
    }

    companion object {
        private const val MAX_SKIP_BYTES = 2L * 1024 * 1024
        private const val SKIP_BUFFER_SIZE = 8 * 1024
        private const val DEFAULT_USER_AGENT =
            "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36"
    }
}
