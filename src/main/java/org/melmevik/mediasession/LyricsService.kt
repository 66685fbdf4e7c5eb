/*
 * Looks up lyrics for the now-playing track off the calling thread and caches one result, keyed by
 * title, artist and length. Callers poll lyricsFor whenever they need lyrics. A key change clears
 * the cache and queues a search on a single daemon worker, which writes its result back only if
 * the key is still the same. The search builds title and artist pairings, asks each entry of
 * providers in order and ranks each hit, stopping at the first top-ranked one.
 */
package org.melmevik.mediasession

import java.util.concurrent.Executors
import org.melmevik.mediasession.internal.lyrics.KuGou
import org.melmevik.mediasession.internal.lyrics.LrcRed
import org.melmevik.mediasession.internal.lyrics.Lrclib

/** Provider names [LyricsService.providers] accepts, in the default order. */
val PROVIDERS = listOf("KuGou", "lrc.red", "lrclib.net")

/** Bracketed decorations of a title that name a version or a video rather than the song. */
private val TITLE_DECORATION = Regex(
    """(?i)\s*[(\[]\s*(?:official\b[^)\]]*|(?:lyrics?|audio)(?: video)?|[^)\]]*\bremaster(?:ed)?\b[^)\]]*|(?:clean|explicit)(?: version)?|radio edit)\s*[)\]]""",
)

/** A bracket or a spaced dash that marks a clean version, as in "Song (Clean)" or "Song - Radio Edit". */
private val CLEAN_MARK = Regex("""(?i)(?:[(\[]|\s-\s)\s*(?:clean|radio edit)\b""")

/** The title to look lyrics up by: "Hello (Official Video)" gives "Hello". */
fun cleanTitle(title: String): String = title.replace(TITLE_DECORATION, "").trim()

/** True when [title] marks a clean version, whose lyrics should not be explicit. */
fun wantsClean(title: String): Boolean = CLEAN_MARK.containsMatchIn(title)

/**
 * Fetches lyrics for the current track in the background from the configured
 * [providers], caches the result, and makes it available synchronously --
 * null while still fetching or when nothing was found. When a lookup found
 * nothing because a provider failed, it is retried after [RETRY_MS].
 */
object LyricsService {

    /**
     * Strips a trailing "- Topic" or "VEVO" from the artist, ignoring case, so "Adele - Topic"
     * becomes "Adele".
     */
    private val TOPIC_SUFFIX = Regex("""(?i)\s*(?:-\s*topic|vevo)$""")
    /**
     * Splits "Artist - Title" at the first spaced hyphen, en dash or em dash; because the first
     * group is lazy, any later dashes stay in the title.
     */
    private val DASHED_TITLE = Regex("""(.+?)\s+[-–—]\s+(.+)""")

    /**
     * One thread runs fetches in the order they were submitted, and as a daemon it never keeps the
     * JVM alive.
     */
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "MediaSession Lyrics").apply { isDaemon = true } }

    @JvmStatic
    @Volatile
    var userAgent: String = "MediaSession"

    /** Cache key of the track [current] holds lyrics for; null until one is requested. */
    @Volatile
    private var key: String? = null

    /** When a failed lookup for [key] may be retried; Long.MAX_VALUE means never. */
    @Volatile
    private var retryAt: Long = Long.MAX_VALUE

    /** Lyrics for the track last passed to [lyricsFor], or null while still fetching -- blocks on nothing. */
    @JvmStatic
    @Volatile
    var current: Lyrics? = null
        private set

    /** The lyrics for the current track -- blocks on nothing, first arms a fetch when the track changes or a retry is due. */
    @JvmStatic
    fun lyricsFor(info: MediaInfo?): Lyrics? {
        // NUL separators keep fields from running together, so "A" with "BC" and "AB" with "C"
        // give different keys; a null info gives a null key.
        val required = info?.let { "${it.title}\u0000${it.artist}\u0000${it.lengthMs}" }
        synchronized(this) {
            // same track: return what is cached, null while still fetching or until a retry is due
            if (required == key && (current != null || System.currentTimeMillis() < retryAt)) return current
            // A new track or a due retry resets all three fields together, so the previous track's
            // lyrics are never returned for this one.
            key = required
            current = null
            retryAt = Long.MAX_VALUE
        }
        info ?: return null
        executor.execute {
            // A search that throws counts as failed with nothing found, so a retry gets armed.
            val (found, failed) = runCatching {
                // This check lets the search stop between providers once a different track has
                // been requested.
                search(info) { key == required }
            }.getOrDefault(null to true)
            synchronized(this) {
                // A result for a superseded track is dropped, so only the fetch for the latest key
                // can fill the cache.
                if (key == required) {
                    current = found
                    // If every provider misses without an error, retryAt stays Long.MAX_VALUE and
                    // the track is not fetched again; if one throws, the lookup is retried 30 s
                    // later.
                    if (found == null && failed) retryAt = System.currentTimeMillis() + RETRY_MS
                }
            }
        }
        // This is always null here, because the worker fills current later and a later call sees
        // it.
        return null
    }

    /** Lyrics providers, tried in order -- unknown names are ignored. Changing the list drops the cached lyrics. */
    @JvmStatic
    @Volatile
    var providers: List<String> = PROVIDERS.toList()
        set(value) {
            if (value == field) return
            field = value
            // Clearing key makes the next lyricsFor call fetch again, even for the same track.
            synchronized(this) {
                key = null
                current = null
            }
        }

    /** Tries each provider in order, returning the best-ranked lyrics and whether any provider failed. */
    private fun search(info: MediaInfo, stillWanted: () -> Boolean): Pair<Lyrics?, Boolean> {
        val wanted = wantedTracks(info)
        if (wanted.isEmpty()) return null to false
        // Prefer the pairing whose artist differs from the first one's (the dashed-title split), if any.
        val (lookupTitle, lookupArtist) = wanted
            .firstOrNull { it.second != wanted.first().second } ?: wanted.first()
        // A clean title prefers non-explicit lyrics; otherwise explicit or word-synced ones are preferred.
        val clean = wantsClean(info.title)
        val prefer: (Lyrics) -> Boolean = { if (clean) !it.explicit else it.explicit || it.wordSynced }
        var best: Lyrics? = null
        var failed = false
        for (provider in providers) {
            // The search stops once the track is no longer wanted; the result is then discarded by
            // the key check, and false keeps a retry from being armed.
            if (!stillWanted()) return null to false
            val lyrics = runCatching {
                when (provider) {
                    "KuGou" -> KuGou.search(info, lookupTitle, lookupArtist, prefer)
                    "lrc.red" -> LrcRed.search(info, lookupTitle, lookupArtist, prefer)
                    "lrclib.net" -> Lrclib.search(info, wanted, prefer)
                    else -> null
                }
            }.onFailure { failed = true }.getOrNull()?.from(provider) ?: continue
            // Rank 3 cannot be beaten, so the loop stops there; otherwise only a strictly higher
            // rank replaces best, so the first hit of the top rank seen is kept.
            when (rank(prefer, lyrics)) {
                3 -> return lyrics to failed
                else -> if (best == null || rank(prefer, lyrics) > rank(prefer, best)) best = lyrics
            }
        }
        return best to failed
    }

    /** Title/artist pairings to look up: the cleaned title, the raw title, and an "Artist - Title" split of the cleaned title. */
    private fun wantedTracks(info: MediaInfo): List<Pair<String, String>> {
        // Only the first credited artist is used, so "Foo feat. Bar" gives "Foo".
        val artist = info.artist.split(", ", " & ", " x ", " feat. ", " ft. ")
            .first().replace(TOPIC_SUFFIX, "").trim()
        val title = cleanTitle(info.title)
        // The linked set keeps insertion order and drops the raw-title pairing when cleaning left
        // the title unchanged.
        val wanted = linkedSetOf(title to artist, info.title to artist)
        // Group 2 becomes the title and group 1 the artist, so "Foo - Bar" gives ("Bar", "Foo").
        DASHED_TITLE.matchEntire(title)?.let { wanted.add(it.groupValues[2].trim() to it.groupValues[1].trim()) }
        return wanted.filter { it.first.isNotBlank() }
    }

    /**
     * Preference outweighs word sync: preferred alone scores 2, word-synced alone scores 1, both
     * score 3 and neither scores 0.
     */
    private fun rank(prefer: (Lyrics) -> Boolean, lyrics: Lyrics) =
        (if (prefer(lyrics)) 2 else 0) + (if (lyrics.wordSynced) 1 else 0)

    private const val RETRY_MS: Long = 30_000
}
