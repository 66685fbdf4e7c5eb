package org.melmevik.mediasession.internal.lyrics

import com.google.gson.JsonObject
import org.melmevik.mediasession.Lyrics
import org.melmevik.mediasession.MediaInfo
import org.melmevik.mediasession.parseLrc
import org.melmevik.mediasession.parseLyricsfile
import kotlin.math.abs

/** Synced-lyric search over [LRCLIB](https://lrclib.net). Keyless. */
internal object Lrclib {
    private val API get() = System.getProperty("mediasession.lrclib.url", "https://lrclib.net") + "/api/search"

    /** Longest offset (in seconds) between the reported duration and the lyrics' duration tolerated. */
    private const val MAX_DURATION_DIFF_S = 8.0

    // Ranking. A score at or below [NO_MATCH] is unacceptable.
    private const val NO_MATCH = Int.MIN_VALUE
    private const val SYNCED = 1_000     // base score of any acceptable synced result
    private const val WORD_SYNCED = 2_000 // and word-synced outranks any plain line-synced result
    private const val ARTIST_MATCH = 300
    private const val EXACT_TITLE = 100
    private const val DURATION_PENALTY = 20
    /** Duration difference (in seconds) assumed when either duration is unknown. */
    private const val UNKNOWN_DURATION_PENALTY_S = 4.0

    /**
     * Runs a tiered search, searching only as deep as needed: the structured title+artist query
     * first, then a combined artist+title query, then a title-only query. Each tier is skipped when the
     * [bestScore] found in the previous tier is already high enough.
     */
    fun search(info: MediaInfo, wanted: List<Pair<String, String>>, prefer: (Lyrics) -> Boolean): Lyrics? {
        val found = LinkedHashMap<String, JsonObject>()

        for ((title, artist) in wanted)
            addResults(found, query("track_name" to title, "artist_name" to artist))

        if (bestScore(found, wanted, info) < WORD_SYNCED) {
            // No word-synced result yet: try the combined artist+title query.
            val title = wanted.first().first
            val artist = wanted.first().second
            addResults(found, query("q" to "$artist $title"))
        }

        if (bestScore(found, wanted, info) < SYNCED) {
            // Still nothing good: fall back to a title-only query, which may return other versions.
            val title = wanted.first().first
            addResults(found, query("track_name" to title))
        }

        return found.values
            .map { it to score(it, wanted, info) }
            .filter { (_, score) -> score > NO_MATCH }
            .sortedByDescending { (_, score) -> score }
            .asSequence()
            .map { (result) -> lyricsOf(result) }
            .pick(prefer)
    }

    /**
     * Scores a single result against the track; unacceptable results score [NO_MATCH].
     * Higher values are better.
     */
    private fun score(result: JsonObject, wanted: List<Pair<String, String>>, info: MediaInfo): Int {
        val title = normalize(result.string("trackName") ?: return NO_MATCH)
        val artist = normalize(result.string("artistName") ?: "")
        val match = wanted.firstOrNull { (t, _) ->
            normalize(t).let { it.isNotEmpty() && (it == title || title.contains(it) || it.contains(title)) }
        } ?: return NO_MATCH

        if (result.string("syncedLyrics") == null && result.string("lyricsfile") == null) return NO_MATCH

        val resultDuration = result.double("duration")
        val length = info.lengthMs
        val durationDiff = if (resultDuration != null && length > 0L)
            abs(resultDuration - length / 1000.0)
        else null
        if (durationDiff != null && durationDiff > MAX_DURATION_DIFF_S) return NO_MATCH

        var score = SYNCED
        if (result.bool("hasWordSync")) score += WORD_SYNCED

        val wantedArtist = normalize(match.second)
        if (wantedArtist.isNotEmpty() && (artist.contains(wantedArtist) || wantedArtist.contains(artist)) && artist.isNotEmpty())
            score += ARTIST_MATCH

        if (normalize(match.first) == title) score += EXACT_TITLE

        score -= (durationDiff ?: UNKNOWN_DURATION_PENALTY_S).times(DURATION_PENALTY).toInt()
        return score
    }

    private fun query(vararg params: Pair<String, String>): List<JsonObject> {
        if (params.any { it.second.isBlank() }) return emptyList()
        return fetchJson("$API?${params.joinToString("&") { (k, v) -> "$k=${encode(v)}" }}")
            .asJsonArray.map { it.asJsonObject }
    }

    private fun JsonObject.double(name: String): Double? =
        this[name]?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asDouble

    private fun JsonObject.bool(name: String): Boolean =
        this[name]?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean ?: false

    private fun addResults(found: LinkedHashMap<String, JsonObject>, results: List<JsonObject>) {
        for (result in results) {
            found.putIfAbsent(result["id"]?.toString() ?: continue, result)
        }
    }

    private fun bestScore(found: LinkedHashMap<String, JsonObject>, wanted: List<Pair<String, String>>, info: MediaInfo) =
        found.values.maxOfOrNull { score(it, wanted, info) } ?: NO_MATCH

    private fun lyricsOf(result: JsonObject): Lyrics? {
        val lyricsfile = result.string("lyricsfile")?.let(::parseLyricsfile)?.takeIf {
            it.wordSynced || result.string("syncedLyrics") == null
        }
        if (lyricsfile != null) return lyricsfile
        return result.string("syncedLyrics")?.let(::parseLrc) ?: result.string("lyricsfile")?.let(::parseLyricsfile)
    }
}
