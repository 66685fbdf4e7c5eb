/*
 * Chooses and abstracts a per-OS media controller: get() matches the lowercased os.name against
 * three OS families and returns that backend only if it reports itself available, after which
 * callers poll() for info, send() commands by player name and close() when done.
 */
package org.melmevik.mediasession.internal.backend

import org.melmevik.mediasession.MediaCommand
import org.melmevik.mediasession.MediaInfo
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
