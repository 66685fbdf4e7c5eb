package org.melmevik.mediasession.internal.lyrics

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.melmevik.mediasession.Lyrics
import org.melmevik.mediasession.LyricsService
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.URI
import java.net.URLEncoder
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
    setRequestProperty("User-Agent", LyricsService.getUserAgent())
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

private val KRC_KEY = intArrayOf(0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)

fun decryptKrc(raw: ByteArray): String {
    require(raw.size > 4 && String(raw, 0, 4, Charsets.US_ASCII) == "") { "not a KRC file" }
    val data = ByteArray(raw.size - 4) { i -> (raw[4 + i].toInt() xor KRC_KEY[i % KRC_KEY.size]).toByte() }
    return InflaterInputStream(ByteArrayInputStream(data)).use {
        String(it.readBytes())
    }
}
