/*
 * Chooses and abstracts a per-OS media controller: get() matches the lowercased os.name against
 * three OS families and returns that backend only if it reports itself available, after which
 * callers poll() for info, send() commands by player name and close() when done.
 *
 * Shared backend helpers: pickActive() narrows sessions with matchesSource(), which reads the
 * MediaService source filter, and then ranks them, while runProcess() runs an external command
 * under a timeout and returns its stdout.
 */
package org.melmevik.mediasession.internal.backend

import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.melmevik.mediasession.MediaCommand
import org.melmevik.mediasession.MediaInfo
import org.melmevik.mediasession.MediaService
import org.melmevik.mediasession.internal.backend.linux.LinuxMedia
import org.melmevik.mediasession.internal.backend.macos.MacMedia
import org.melmevik.mediasession.internal.backend.windows.WindowsMedia

internal interface MediaBackend {
    fun poll(): MediaInfo?
    fun send(player: String, command: MediaCommand)
    fun close() {}

    companion object {
        /** The backend for the current OS, or null when the OS is unsupported or its backend is unavailable. */
        fun get(): MediaBackend? {
            // A missing property becomes empty, which matches no branch, so get() returns null.
            val os = System.getProperty("os.name").orEmpty().lowercase()
            return when {
                os.contains("linux") -> LinuxMedia.takeIf { it.isAvailable() }
                os.startsWith("windows") -> WindowsMedia.takeIf { it.isAvailable() }
                os.startsWith("mac") -> MacMedia.takeIf { it.isAvailable() }
                else -> null
            }
        }
    }
}

/**
 * Picks the session to report: sessions matching [MediaService.sources] when a filter is set
 * (otherwise all), then playing > sticky ([lastActive]) > first.
 */
internal fun List<MediaInfo>.pickActive(lastActive: String?): MediaInfo? {
    val candidates = filter { it.matchesSource() }
    // Example: with lastActive "b" and sessions a paused, b paused and c playing, c wins; if
    // nothing plays, b wins; if b is also absent, a wins.
    return candidates.firstOrNull { it.playing }
        ?: candidates.firstOrNull { it.player == lastActive }
        ?: candidates.firstOrNull()
}

/**
 * Runs [command] and returns its stdout, or null on a non-zero exit, a timeout (killed at
 * [timeoutSeconds]), or any spawn failure. Silent (stderr discarded);
 * on timeout the process is destroyed and its reply dropped.
 */
internal fun runProcess(command: List<String>, timeoutSeconds: Long = 3): String? = runCatching {
    val process = ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start().apply { outputStream.close() }
    val out = StringBuffer()
    // Stdout is drained on its own thread so that a full pipe cannot stall the child while
    // waitFor() blocks.
    val reader = thread(isDaemon = true) {
        runCatching { out.append(process.inputStream.bufferedReader().readText()) }
    }
    if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
        process.destroyForcibly()
        return null
    }
    // After one second the reader may still be appending, so the output can be partial.
    reader.join(1000)
    if (process.exitValue() == 0) out.toString() else null
}.getOrNull()

internal fun MediaInfo.matchesSource(): Boolean {
    val filter = MediaService.sources
    // An empty filter accepts every player; otherwise any case-insensitive substring match is
    // enough.
    return filter.isEmpty() || filter.any { player.contains(it, ignoreCase = true) }
}
