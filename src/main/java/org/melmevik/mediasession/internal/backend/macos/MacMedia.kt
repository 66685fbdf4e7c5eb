/*
 * Reports and controls system-wide macOS playback by running a bundled Perl adapter as child
 * processes. The first poll starts a daemon thread that runs the adapter's stream mode, merges
 * each output line into a shared JSON payload under the object's lock, and restarts the child with
 * backoff when it ends. poll then turns the latest payload into MediaInfo through parse. send runs
 * a separate one-shot adapter process for each command, and close tears down the thread and child
 * and clears state so that a later poll starts afresh.
 */
package org.melmevik.mediasession.internal.backend.macos

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.melmevik.mediasession.MediaCommand
import org.melmevik.mediasession.MediaInfo
import org.melmevik.mediasession.internal.backend.MediaBackend
import org.melmevik.mediasession.internal.backend.runProcess

/**
 * The whole-system backend for macOS through Now Playing: every player that publishes to the system Now Playing feed
 * shows up, nothing per-player to implement.
 *
 * Reading goes through a bundled adapter script that drives the private `MediaRemote` framework, run under
 * `/usr/bin/perl`. Its framework and script are bundled as resources and extracted once to a user-writable cache.
 * The stream ships records that may carry only changed fields, which are merged into the current state; album art
 * arrives as base64, whose bytes are decoded once and kept until the artwork changes.
 *
 * The position is extrapolated from the last reported elapsed time, its timestamp and the playback rate. A stream
 * that ends is restarted with a growing backoff, and given up on after repeated short runs.
 */
internal object MacMedia : MediaBackend {
    private const val PERL = "/usr/bin/perl"
    private const val DITTO = "/usr/bin/ditto"
    private const val RESOURCES = "/org/melmevik/mediasession/macos/"
    private const val SCRIPT_RESOURCE = RESOURCES + "mediaremote-adapter.pl"
    private const val FRAMEWORK_RESOURCE = RESOURCES + "MediaRemoteAdapter.framework.zip"

    /**
     * Backoff doubles after each short run, going 1 s, 2 s, 4 s and so on up to 60 s. A run
     * lasting at least HEALTHY_RUN_MS resets it.
     */
    private const val BACKOFF_START_MS = 1_000L
    private const val BACKOFF_MAX_MS = 60_000L
    private const val HEALTHY_RUN_MS = 300_000L

    /**
     * Output lines longer than this are skipped instead of merged, which bounds the size of a
     * single record.
     */
    private const val MAX_RECORD_CHARS = 12 * 1024 * 1024
    /**
     * After this many consecutive runs shorter than HEALTHY_RUN_MS the stream thread exits, and
     * poll returns null until close resets the counter.
     */
    private const val STREAM_GIVE_UP = 3

    /**
     * These ids are passed verbatim as the argument of the adapter's send mode.
     */
    private const val COMMAND_TOGGLE = 2
    private const val COMMAND_NEXT = 4
    private const val COMMAND_PREVIOUS = 5

    private class Adapter(val script: File, val framework: File) {

        fun command(vararg args: String): List<String> = listOf(PERL, script.path, framework.path) + args

    }

    /**
     * Computed once: if locate throws or returns null, the backend stays without an adapter for
     * the life of the process and is not retried.
     */
    private val adapter by lazy { runCatching { locate() }.getOrNull() }

    /**
     * Latest merged state, written only by the stream thread under the object lock and cleared by
     * close.
     */
    @Volatile
    private var payload: JsonObject? = null
    /**
     * Also serves as an ownership token: the stream thread keeps writing only while this field
     * still refers to it.
     */
    private var streamThread: Thread? = null
    private var process: Process? = null

    private var failedRuns = 0
    /**
     * Holds the last base64 string seen and its decoded bytes, so unchanged artwork is not decoded
     * again on every poll.
     */
    private var artSource: String? = null
    private var artBytes: ByteArray? = null

    fun isAvailable(): Boolean = File(PERL).canExecute() && adapter != null

    @Synchronized
    override fun poll(): MediaInfo? {
        // Once the stream has been given up, it is not restarted until close resets failedRuns.
        if (failedRuns >= STREAM_GIVE_UP) return null
        if (streamThread == null) startStream()
        // The position is recomputed against the current time on every poll, so it advances
        // between stream records.
        return payload?.let { parse(it, System.currentTimeMillis()) }
    }

    override fun send(player: String, command: MediaCommand) {
        // Without an adapter the command is dropped silently; the player argument is not used.
        val adapter = adapter ?: return
        val id = when (command) {
            MediaCommand.Toggle -> COMMAND_TOGGLE
            MediaCommand.Next -> COMMAND_NEXT
            MediaCommand.Previous -> COMMAND_PREVIOUS
        }
        runProcess(adapter.command("send", id.toString()))
    }

    @Synchronized
    override fun close() {
        // Clearing streamThread first makes the stream thread's ownership checks fail, so it stops
        // merging and destroys any child it spawns afterwards. Destroying the current child ends
        // its read loop, and the interrupt wakes a backoff sleep.
        val running = streamThread
        streamThread = null
        process?.destroyForcibly()
        process = null
        running?.interrupt()
        failedRuns = 0
        payload = null
    }

    fun parse(json: JsonObject, nowMs: Long): MediaInfo? {
        val title = json.string("title").orEmpty()
        val artist = json.string("artist").orEmpty()
        // A record with neither title nor artist yields no media. With only an artist, the title
        // falls back to the bundle identifier or "macos".
        if (title.isEmpty() && artist.isEmpty()) return null

        val playing = json.get("playing")?.takeIf(JsonElement::isJsonPrimitive)?.asBoolean ?: false
        val elapsedMs = json.long("elapsedTimeMicros") / 1000
        val updatedMs = json.long("timestampEpochMicros") / 1000
        val rate = json.get("playbackRate")?.takeIf(JsonElement::isJsonPrimitive)?.asDouble ?: 1.0
        // Example: elapsed 10 000 ms reported 2 000 ms ago at rate 1.5 gives 13 000 ms. A
        // timestamp in the future adds nothing, and a paused player reports the elapsed time as
        // is.
        val position = if (playing && updatedMs > 0) elapsedMs + ((nowMs - updatedMs).coerceAtLeast(0) * rate).toLong() else elapsedMs
        // With a known duration the position is clamped to [0, duration], so 13 000 ms on a 12 000
        // ms track shows 12 000 ms. With duration 0, only negative values are clamped.
        val duration = json.long("durationMicros") / 1000
        val artwork = artwork(json.string("artworkData"))

        return MediaInfo(
            player = json.string("bundleIdentifier") ?: "macos",
            title = title.ifEmpty { json.string("bundleIdentifier") ?: "macos" },
            artist = artist,
            artUrl = null,
            playing = playing,
            positionMs = if (duration > 0) position.coerceIn(0, duration) else position.coerceAtLeast(0),
            lengthMs = duration,
            canToggle = true,
            canNext = true,
            canPrevious = true,
            artBytes = artwork,
            sampledAtMs = nowMs,
        )
    }

    private fun artwork(encoded: String?): ByteArray? {
        if (encoded == null) return null
        // Comparison is on the full encoded string, and a string that fails to decode caches null
        // until a different string arrives.
        if (encoded != artSource) {
            artSource = encoded
            artBytes = runCatching { Base64.getMimeDecoder().decode(encoded) }.getOrNull()
        }
        return artBytes
    }

    /**
     * Unparseable lines, non-object records and records without an object payload leave the
     * current state unchanged.
     */
    fun merge(current: JsonObject?, line: String): JsonObject? {
        val record = runCatching { JsonParser.parseString(line) }.getOrNull()?.takeIf(JsonElement::isJsonObject)?.asJsonObject
            ?: return current
        val update = record.get("payload")?.takeIf(JsonElement::isJsonObject)?.asJsonObject ?: return current

        // A diff record is applied to a deep copy, so the object held in payload is never modified
        // in place. Any other record, or a diff with no prior state, replaces the state entirely.
        val merged = if (record.get("diff")?.asBoolean == true && current != null) current.deepCopy() else JsonObject()
        for ((key, value) in update.entrySet()) {
            // A JSON null in the update deletes the field instead of storing null.
            if (value.isJsonNull) merged.remove(key) else merged.add(key, value)
        }
        return merged
    }

    private fun startStream() {
        val adapter = adapter ?: return
        streamThread = thread(isDaemon = true, name = "MediaSession Stream") {
            var backoff = BACKOFF_START_MS
            while (!Thread.currentThread().isInterrupted) {
                val started = System.currentTimeMillis()
                // A failed launch is treated like any other ended run: backed off, then given up on if it repeats.
                // An interrupt that ends the run's wait for its child is set again, so close still ends the thread.
                runCatching { runStream(adapter) }.onFailure { if (it is InterruptedException) Thread.currentThread().interrupt() }

                // An interrupt from close ends the thread without counting the run.
                if (Thread.currentThread().isInterrupted) return@thread
                // Example: a run that lasts 10 s counts as a failure, and three such runs in a row
                // end the thread. One run of five minutes or more clears both the count and the
                // backoff.
                if (System.currentTimeMillis() - started >= HEALTHY_RUN_MS) {
                    backoff = BACKOFF_START_MS
                    synchronized(this@MacMedia) { failedRuns = 0 }
                } else {
                    synchronized(this@MacMedia) { failedRuns++ }
                }
                if (failedRuns >= STREAM_GIVE_UP) return@thread

                // Interrupting the sleep ends the thread.
                if (runCatching { Thread.sleep(backoff) }.isFailure) return@thread
                backoff = (backoff * 2).coerceAtMost(BACKOFF_MAX_MS)
            }
        }
    }

    private fun runStream(adapter: Adapter) {
        val spawned = ProcessBuilder(adapter.command("stream", "--micros", "--debounce=100"))
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        // Ownership is checked after spawning, so a close that raced with the start still gets the
        // new child destroyed instead of left running.
        synchronized(this) {
            if (streamThread !== Thread.currentThread()) {
                spawned.destroyForcibly()
                return
            }
            process = spawned
        }

        spawned.outputStream.close()
        spawned.inputStream.bufferedReader().useLines { lines ->
            for (line in lines) {
                if (line.length > MAX_RECORD_CHARS) continue
                synchronized(this@MacMedia) {
                    // Merging stops as soon as this thread no longer owns the stream.
                    if (streamThread !== Thread.currentThread()) return
                    payload = merge(payload, line)
                }
            }
        }
        // Waits briefly for the child to exit after its output ends; the run's duration then
        // decides the backoff.
        spawned.waitFor(1, TimeUnit.SECONDS)
    }

    private fun locate(): Adapter? {
        // The adapter is extracted to a user-writable cache on first use. The directory is keyed by a content hash,
        // so every build with different resources gets its own directory.
        val archive = MacMedia::class.java.getResourceAsStream(FRAMEWORK_RESOURCE)
            ?.use { it.readAllBytes() } ?: return null
        val script = MacMedia::class.java.getResourceAsStream(SCRIPT_RESOURCE)
            ?.use { it.readAllBytes() } ?: return null

        // The first 8 bytes of the SHA-256 of both resources, written as 16 hex characters, name
        // the slot.
        val identity = MessageDigest.getInstance("SHA-256").digest(archive + script)
            .take(8).joinToString("") { "%02x".format(it) }
        val cache = File(System.getProperty("user.home"), "Library/Caches/mediasession-mediaremote")
        val slot = cache.resolve(identity)
        val resident = slot.resolve("mediaremote-adapter.pl")
        val framework = slot.resolve("MediaRemoteAdapter.framework")
        // A complete slot is reused without writing anything.
        if (resident.isFile && framework.isDirectory) return Adapter(resident, framework)

        cache.mkdirs()
        // Extract into a private staging directory, then move it into place whole, so the live directory is never
        // observed half-written.
        val staging = Files.createTempDirectory(cache.toPath(), "staging-").toFile()
        try {
            val zip = staging.resolve("framework.zip")
            zip.writeBytes(archive)
            staging.resolve("mediaremote-adapter.pl").writeBytes(script)

            val unpack = ProcessBuilder(DITTO, "-x", "-k", zip.path, staging.path).start()
            // A failed unpack returns null after the finally block removes the staging directory.
            if (unpack.waitFor() != 0 || !staging.resolve("MediaRemoteAdapter.framework").isDirectory) return null
            zip.delete()

            val promoted = runCatching {
                Files.move(staging.toPath(), slot.toPath(), StandardCopyOption.ATOMIC_MOVE)
            }.isSuccess
            // If the move failed but the slot is complete, another extraction got there first and
            // its copy is used.
            if (!promoted && (!resident.isFile || !framework.isDirectory)) {
                // The slot is neither already complete nor freshly promoted; clear it and try the move once more.
                slot.deleteRecursively()
                runCatching { Files.move(staging.toPath(), slot.toPath(), StandardCopyOption.ATOMIC_MOVE) }
            }
        } finally {
            // After a successful move the staging path no longer exists, so this only removes
            // leftovers.
            staging.deleteRecursively()
        }
        // Success is judged from the slot's contents, not from whether this call's own move
        // succeeded.
        return if (resident.isFile && framework.isDirectory) Adapter(resident, framework) else null
    }

    /**
     * Empty strings are treated as absent.
     */
    private fun JsonObject.string(name: String): String? =
        get(name)?.takeIf(JsonElement::isJsonPrimitive)?.asString?.ifEmpty { null }

    /**
     * Reads through a double so that fractional or exponent forms still convert, truncating toward
     * zero. Missing or non-primitive fields become 0.
     */
    private fun JsonObject.long(name: String): Long =
        get(name)?.takeIf(JsonElement::isJsonPrimitive)?.asDouble?.toLong() ?: 0L

}
