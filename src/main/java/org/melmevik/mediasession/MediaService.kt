/*
 * Runs a reference-counted poller for the active media player on one daemon thread. The first
 * acquire schedules refresh, which polls the backend, filters the result through matchesSource,
 * resolves cover art and publishes current and art together. send runs its command on the same
 * thread and then refreshes. The final release bumps generation, so any refresh or command still
 * queued or running discards its writes.
 */
package org.melmevik.mediasession

import java.net.URI
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.melmevik.mediasession.internal.backend.MediaBackend
import org.melmevik.mediasession.internal.backend.matchesSource

/**
 * Polls the desktop session for the active player and owns the transport. Nothing runs until
 * [acquire].
 */
object MediaService {

    private const val POLL_MS = 1000L
    /**
     * 4 MiB cap; readNBytes stops there, so a larger image comes back truncated rather than
     * failing.
     */
    private const val MAX_ART_BYTES = 4 * 1024 * 1024
    private const val ART_TIMEOUT_MS = 3000
    private val ART_SCHEMES = setOf("http", "https", "file")

    /** Null where no backend is available; the transport controls then stay inactive. */
    private val backend by lazy { MediaBackend.get() }

    /** Single daemon thread that runs polls and commands. */
    private val executor by lazy {
        Executors.newSingleThreadScheduledExecutor {
            Thread(it, "MediaSession").apply { isDaemon = true }
        }
    }

    private var task: ScheduledFuture<*>? = null
    private var users = 0

    @JvmStatic
    @Volatile
    var current: MediaInfo? = null
        private set

    /** Cover art for [current]; null when none is available. */
    @JvmStatic
    @Volatile
    var art: ByteArray? = null
        private set

    /** Only players whose id contains one of these, ignoring case; empty lets every player through. */
    @JvmStatic
    @Volatile
    var sources: List<String> = emptyList()

    /** True where transport controls can work at all; gate UI on this. */
    @JvmStatic
    fun isSupported(): Boolean = backend != null

    @JvmStatic
    @Synchronized
    fun acquire() {
        // Without a backend nothing is counted, and a later release is ignored because users stays
        // zero.
        val backend = backend ?: return
        users++
        if (users > 1) return
        val gen = generation
        // Fixed delay, not fixed rate: the next poll starts 1000 ms after the previous one
        // finishes, so a slow art download delays polling instead of overlapping it.
        task = executor.scheduleWithFixedDelay(
            { refresh(backend, gen) }, 0, POLL_MS, TimeUnit.MILLISECONDS,
        )
    }

    @JvmStatic
    @Synchronized
    fun release() {
        // Extra releases are ignored; teardown only happens when the count drops from one to zero.
        if (users == 0 || --users > 0) return
        generation++ // retire any in-flight send's refresh, and drop partial state now rather
        // than after the backend unwinds off-thread
        task?.cancel(false)
        task = null
        // Runs on the executor so the close is ordered after work already queued there, and
        // lastArtUrl is only ever touched on that thread.
        executor.execute { backend?.close(); lastArtUrl = null }
        current = null
        art = null
    }

    /** Sends a transport command, then re-polls so the UI reflects the change without waiting a tick. */
    @JvmStatic
    fun send(command: MediaCommand) {
        val backend = backend ?: return
        val gen = generation
        // With nothing playing the command is dropped.
        val player = current?.player ?: return
        executor.execute {
            if (gen != generation) return@execute // released while this ran
            // A failed command is swallowed; the refresh still runs to show the real state.
            runCatching { backend.send(player, command) }
            refresh(backend, gen)
        }
    }

    private fun refresh(backend: MediaBackend, gen: Int) {
        if (gen != generation) return
        // A failing poll becomes a null snapshot, which clears current on this tick.
        val snapshot = runCatching { backend.poll() }.getOrNull()
            ?.takeIf { it.matchesSource() }
        val bytes = loadArt(snapshot)
        synchronized(this) {
            // Uses the same monitor as release, so release cannot slip in between this check and
            // the two writes.
            if (gen != generation) return // released during the art download; stay null
            current = snapshot
            art = bytes
        }
    }

    private var lastArtUrl: String? = null
    private var artRetryAt = 0L
    private var artBackoff = ART_RETRY_START_MS

    private fun loadArt(snapshot: MediaInfo?): ByteArray? {
        snapshot?.artBytes?.let { raw -> // already in hand; no fetch, no caching
            lastArtUrl = null
            // Hand back the same array while the art is unchanged.
            return if (raw.contentEquals(this.art)) this.art else raw
        }
        val url = snapshot?.artUrl ?: run {
            lastArtUrl = null
            return null
        }
        // Same URL as last time: keep what we have, don't re-download forever — unless nothing
        // shown yet and the backoff has lapsed.
        val now = System.currentTimeMillis()
        // Worked case: a fetch fails at time 0, setting the retry time to 2000 and the backoff to
        // 4000; polls before 2000 return null, and the next failure waits 4000, then 8000, capped
        // at 60000.
        if (url == lastArtUrl && (this.art != null || now < artRetryAt)) return this.art
        // A new URL resets the backoff so it is fetched immediately.
        if (url != lastArtUrl) {
            lastArtUrl = url
            artBackoff = ART_RETRY_START_MS
        }
        // On failure stay null and back off before retrying this URL.
        return runCatching { fetch(url) }.getOrElse {
            artRetryAt = now + artBackoff
            artBackoff = (artBackoff * 2).coerceAtMost(ART_RETRY_MAX_MS)
            null
        }
    }

    private fun fetch(url: String): ByteArray {
        val uri = URI(url)
        // Any other scheme throws, which loadArt treats as a failed fetch and backs off.
        require(uri.scheme in ART_SCHEMES)
        val connection = uri.toURL().openConnection()
        connection.connectTimeout = ART_TIMEOUT_MS
        connection.readTimeout = ART_TIMEOUT_MS
        // Closes the stream after reading.
        return connection.getInputStream().use { it.readNBytes(MAX_ART_BYTES) }
    }

    private const val ART_RETRY_START_MS = 2_000L
    private const val ART_RETRY_MAX_MS = 60_000L

    // Bumped on [release], so in-flight [send]/[refresh] completions drop their stale writes.
    @Volatile
    private var generation = 0
}
