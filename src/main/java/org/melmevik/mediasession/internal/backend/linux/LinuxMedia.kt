/*
 * Reports and controls the MPRIS players on the D-Bus session bus by running systemd's busctl as
 * child processes. poll lists the bus names, reads each player's properties from busctl's JSON,
 * turns them into MediaInfo and lets pickActive choose, preferring the player last seen playing.
 * send calls the player's Previous, PlayPause or Next method.
 */
package org.melmevik.mediasession.internal.backend.linux

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import org.melmevik.mediasession.MediaCommand
import org.melmevik.mediasession.MediaInfo
import org.melmevik.mediasession.internal.backend.MediaBackend
import org.melmevik.mediasession.internal.backend.pickActive
import org.melmevik.mediasession.internal.backend.runProcess

/**
 * Media backend for Linux desktops through MPRIS: every player that exposes
 * `org.mpris.MediaPlayer2.*` on the session bus shows up.
 */
internal object LinuxMedia : MediaBackend {
    private const val BUSCTL = "/usr/bin/busctl"
    private const val MPRIS = "org.mpris.MediaPlayer2."
    private const val OBJECT_PATH = "/org/mpris/MediaPlayer2"
    private const val PLAYER_INTERFACE = MPRIS + "Player"

    /** MPRIS times are microseconds. */
    private const val MICROS_PER_MS = 1000L

    private var lastActive: String? = null

    fun isAvailable(): Boolean = File(BUSCTL).canExecute()

    @Synchronized
    override fun poll(): MediaInfo? {
        val names = call("org.freedesktop.DBus", "/org/freedesktop/DBus", "org.freedesktop.DBus", "ListNames")
            ?.get(0)?.asJsonArray?.map { it.asString } ?: return null
        // A player whose call fails or whose reply can't be read is left out.
        val all = names.filter { it.startsWith(MPRIS) }.mapNotNull { runCatching { read(it) }.getOrNull() }
        val active = all.pickActive(lastActive)
        // Only a playing player updates the remembered one, so a paused one never displaces it.
        if (active?.playing == true) lastActive = active.player
        return active
    }

    override fun send(player: String, command: MediaCommand) {
        val method = when (command) {
            MediaCommand.Previous -> "Previous"
            MediaCommand.Toggle -> "PlayPause"
            MediaCommand.Next -> "Next"
        }
        runProcess(listOf(BUSCTL, "--user", "call", player, OBJECT_PATH, PLAYER_INTERFACE, method))
    }

    /** A player with neither title nor artist yields no media. */
    private fun read(player: String): MediaInfo? {
        val properties = call(player, OBJECT_PATH, "org.freedesktop.DBus.Properties", "GetAll", "s", PLAYER_INTERFACE)
            ?.get(0)?.asJsonObject ?: return null
        val metadata = properties.value("Metadata")?.asJsonObject ?: JsonObject()
        val title = metadata.value("xesam:title")?.asString.orEmpty()
        val artist = metadata.value("xesam:artist")?.asJsonArray?.joinToString(", ") { it.asString }.orEmpty()
        if (title.isEmpty() && artist.isEmpty()) return null
        return MediaInfo(
            player = player,
            title = title,
            artist = artist,
            artUrl = metadata.value("mpris:artUrl")?.asString?.ifEmpty { null },
            playing = properties.value("PlaybackStatus")?.asString == "Playing",
            positionMs = (properties.value("Position")?.asLong ?: 0) / MICROS_PER_MS,
            lengthMs = (metadata.value("mpris:length")?.asLong ?: 0) / MICROS_PER_MS,
            canPrevious = properties.flag("CanGoPrevious"),
            canNext = properties.flag("CanGoNext"),
            canToggle = properties.flag("CanPlay") || properties.flag("CanPause"),
        )
    }

    /** Runs `busctl call` and returns the reply's values, or null when the call fails. */
    private fun call(vararg args: String): JsonArray? =
        runProcess(listOf(BUSCTL, "--user", "--json=short", "call", *args))
            ?.let { JsonParser.parseString(it).asJsonObject["data"]?.asJsonArray }

    /** The value of a variant member, which busctl writes as `{"type": ..., "data": ...}`. */
    private fun JsonObject.value(name: String): JsonElement? = get(name)?.asJsonObject?.get("data")

    private fun JsonObject.flag(name: String): Boolean = value(name)?.asBoolean ?: false
}
