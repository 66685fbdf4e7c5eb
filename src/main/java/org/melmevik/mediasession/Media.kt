/*
 * Turns raw media-player source ids into readable display names and lists the dash variants that
 * split combined titles. prettyPlayer cuts a path-like prefix, an `.exe` suffix and the MPRIS bus
 * prefix, then picks one component of a dotted id. It resolves that component through the name
 * table, or title-cases it when the id is unknown.
 */
package org.melmevik.mediasession

/** Display names for known player ids. */
private val PLAYER_NAMES = mapOf(
    "spotify" to "Spotify",
    "spotifymusic" to "Spotify",
    "msedge" to "Edge",
    "edge" to "Edge",
    "chrome" to "Chrome",
    "chromium" to "", // mapped to blank so no player name is shown
    "cef" to "",
    "firefox" to "Firefox",
    "308046b0af4a39cb" to "Firefox",
    "brave" to "Brave",
    "opera" to "Opera",
    "vivaldi" to "Vivaldi",
    "vlc" to "VLC",
    "zunemusic" to "Media Player",
    "zunevideo" to "Movies & TV",
    "music" to "Music",
    "applemusic" to "Apple Music",
    "itunes" to "iTunes",
    "foobar2000" to "foobar2000",
    "aimp" to "AIMP",
    "mpv" to "mpv",
    "tidal" to "TIDAL",
    "deezer" to "Deezer",
    "youtubemusic" to "YouTube Music",
    "discord" to "Discord",
)

/** Vendor/description words that smother the meaningful part of a dotted app id. */
private val PLAYER_NOISE = setOf(
    "com", "org", "net", "io", "app", "apps", "client", "desktop", "player",
    "android", "media", "instance",
)

/**
 * Turns a raw source id into a readable name: drops a `.exe`, strips MPRIS/bus prefixes
 * and trailing instance garbage, prefers the dotted id's app component (`com.spotify`
 * → `Spotify`), and maps known ids through [PLAYER_NAMES]. Falls back to a title-cased
 * id so an unknown player never shows a raw one.
 */
fun prettyPlayer(raw: String): String {
    val trim = raw.trim()
    if (trim.isEmpty()) return ""
    // Keeps only the text after the last `!`, `/` or `\`, so a full executable path reduces to its
    // file name.
    var s = trim.substringAfterLast('!').substringAfterLast('/').substringAfterLast('\\')
    if (s.endsWith(".exe", ignoreCase = true)) s = s.dropLast(4)

    val mpris = "org.mpris.MediaPlayer2."
    if (s.startsWith(mpris, ignoreCase = true)) s = s.substring(mpris.length)

    if (" " !in s && "." in s) {
        // Each segment is cut at its first underscore: "vlc.instance1234" gives segments vlc and
        // instance1234, and the second is then dropped as an instance suffix, leaving "VLC".
        val segs = s.split('.').map { it.substringBefore('_') }.filter { it.isNotBlank() }
        val keep = segs.filter {
            val l = it.lowercase()
            l !in PLAYER_NOISE && !l.startsWith("instance") && it.any(Char::isLetter)
        }
        // Prefers a kept segment with a known name, then the last kept one; "com.spotify.Client"
        // keeps only "spotify" because com and client are noise.
        s = keep.firstOrNull { it.lowercase() in PLAYER_NAMES }
            ?: keep.lastOrNull()
            ?: segs.firstOrNull()
            ?: s
    } else if (" " !in s) {
        // Without dots or spaces, anything from the first underscore on is dropped.
        s = s.substringBefore('_')
    }

    // A known id returns its mapped name even when that name is blank.
    PLAYER_NAMES[s.lowercase()]?.let { return it }

    // "some-player" becomes the words some and player and is returned as "Some Player".
    val words = s.replace('_', ' ').replace('-', ' ').split(' ').filter(String::isNotBlank)
    // An id made only of separators falls back to the trimmed raw input.
    if (words.isEmpty()) return trim
    // Capitalise words that have no upper-case letters; leave mixed-case words alone.
    return words.joinToString(" ") { w ->
        if (w.all { !it.isLetter() || it.isLowerCase() } && w.isNotEmpty()) w[0].titlecase() + w.substring(1) else w
    }
}

/** Dash variants that separate the parts of a combined title ("Artist - Title"). */
val TITLE_SEPARATORS = listOf(" - ", " – ", " — ")
