package org.melmevik.mediasession.internal.lyrics

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.melmevik.mediasession.LyricLine
import org.melmevik.mediasession.LyricWord
import org.melmevik.mediasession.Lyrics
import org.melmevik.mediasession.LyricsService
import org.melmevik.mediasession.MediaInfo
import org.melmevik.mediasession.parseLrc
import java.io.ByteArrayInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.net.URI
import java.net.URLEncoder
import java.util.Base64
import java.util.zip.InflaterInputStream

/** Cap on network picks. */
private const val NETWORK_PICKS = 3
private const val TIMEOUT_MS = 5_000

/**
 * Returns the first lyric among the first [limit] entries that satisfies [prefer], otherwise the first
 * non-null lyric among them, or null if there is none.
 */
fun Sequence<Lyrics?>.pick(prefer: (Lyrics) -> Boolean, limit: Int = Int.MAX_VALUE): Lyrics? {
    var first: Lyrics? = null
    for (candidate in take(limit).filterNotNull()) {
        if (prefer(candidate)) return candidate // preferred provider first
        if (first == null) first = candidate
    }
    return first
}

/** Opens a connection to [url], returning its input stream. */
private fun open(url: String): InputStream = URI(url).toURL().openConnection().apply {
    connectTimeout = TIMEOUT_MS
    readTimeout = TIMEOUT_MS
    setRequestProperty("User-Agent", LyricsService.userAgent)
}.getInputStream()

/** Fetches [url] and parses its body as JSON. */
internal fun fetchJson(url: String): JsonElement =
    open(url).reader().use(JsonParser::parseReader)

/** Fetches [url] as a UTF-8 textual body. */
internal fun fetchText(url: String): String =
    open(url).use { String(it.readBytes()) }

/** Returns the non-blank string member [name] of a JSON object, or null. */
internal fun JsonObject.string(name: String): String? = this[name]
    ?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }

/** Lowercases [text] and drops everything but letters and digits, for fuzzy title/artist equality. */
fun normalize(text: String): String = text.lowercase().filter { it.isLetterOrDigit() }

/** Percent-encodes for use in a query component */
internal fun encode(text: String): String = URLEncoder.encode(text, "UTF-8")

private val KRC_KEY = intArrayOf(0x40, 0x47, 0x61, 0x77, 0x5e, 0x32, 0x74, 0x47, 0x51, 0x36, 0x31, 0x2d, 0xce, 0xd2, 0x6e, 0x69)

fun decryptKrc(raw: ByteArray): String {
    require(raw.size > 4 && String(raw, 0, 4, Charsets.US_ASCII) == "krc1") { "not a KRC file" }
    val data = ByteArray(raw.size - 4) { i -> (raw[4 + i].toInt() xor KRC_KEY[i % KRC_KEY.size]).toByte() }
    return InflaterInputStream(ByteArrayInputStream(data)).use {
        String(it.readBytes())
    }
}

/** True when a hit's [title] names the [wanted] title, one containing the other once normalized. */
private fun titleMatches(wanted: String, title: String?): Boolean {
    val hit = normalize(title ?: return false)
    val want = normalize(wanted)
    return want.isNotEmpty() && hit.isNotEmpty() && (hit.contains(want) || want.contains(hit))
}

/** Word-synced KRC lyrics from KuGou. Keyless; `mediasession.kugou.url` replaces both its hosts. */
internal object KuGou {
    private val SEARCH get() = System.getProperty("mediasession.kugou.url", "http://krcs.kugou.com")
    private val DOWNLOAD get() = System.getProperty("mediasession.kugou.url", "http://lyrics.kugou.com")

    /** `[lineStartMs,lineDurationMs]` and the line's words. */
    private val KRC_LINE = Regex("""\[(\d+),(\d+)](.*)""")
    /** `<offsetMs,durationMs,0>word`, the offset counted from the line start. */
    private val KRC_WORD = Regex("""<(\d+),(\d+),\d+>([^<]*)""")

    fun search(info: MediaInfo, title: String, artist: String, prefer: (Lyrics) -> Boolean): Lyrics? =
        fetchJson("$SEARCH/search?ver=1&man=yes&client=mobi&keyword=${encode("$artist - $title")}&duration=${info.lengthMs}&hash=")
            .asJsonObject["candidates"].asJsonArray.asSequence()
            .map { it.asJsonObject }
            .filter { titleMatches(title, it.string("song")) }
            .map { download(it.string("id") ?: return@map null, it.string("accesskey") ?: return@map null) }
            .pick(prefer, NETWORK_PICKS)

    private fun download(id: String, accessKey: String): Lyrics? {
        val content = fetchJson("$DOWNLOAD/download?ver=1&client=pc&id=${encode(id)}&accesskey=${encode(accessKey)}&fmt=krc&charset=utf8")
            .asJsonObject.string("content") ?: return null
        val lines = decryptKrc(Base64.getDecoder().decode(content)).lines().mapNotNull { KRC_LINE.matchEntire(it.trim()) }
            .map { line ->
                val start = line.groupValues[1].toLong()
                LyricLine(start, start + line.groupValues[2].toLong(), KRC_WORD.findAll(line.groupValues[3]).map {
                    val wordStart = start + it.groupValues[1].toLong()
                    LyricWord(it.groupValues[3], wordStart, wordStart + it.groupValues[2].toLong())
                }.toList())
            }
        return lines.takeIf { it.isNotEmpty() }?.let { Lyrics(it, wordSynced = true) }
    }
}

/** Enhanced LRC lyrics from lrc.red, looked up by ISRC. Keyless; `mediasession.lrcred.url` replaces its host. */
internal object LrcRed {
    private val BASE get() = System.getProperty("mediasession.lrcred.url", "https://lrc.red")

    fun search(info: MediaInfo, title: String, artist: String, prefer: (Lyrics) -> Boolean): Lyrics? =
        fetchJson("$BASE/search.json?q=${encode("$artist $title")}")
            .asJsonObject["hits"].asJsonArray.asSequence()
            .map { it.asJsonObject }
            .filter { titleMatches(title, it.string("title")) }
            .map { hit ->
                val isrc = hit.string("isrc") ?: return@map null
                // An untimed track has no .lrc: that hit is skipped, not a failure.
                try { parseLrc(fetchText("$BASE/s/${encode(isrc)}.lrc")) } catch (_: FileNotFoundException) { null }
            }
            .pick(prefer, NETWORK_PICKS)
}
