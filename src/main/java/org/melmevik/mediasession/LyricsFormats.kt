/*
 * Parses the synced-lyric formats the providers serve into Lyrics: LRC, with enhanced LRC word
 * tags, and LRCLIB's YAML Lyricsfile. A word ends where the next one starts and a line where the
 * next line starts, unless the text gives the end itself.
 */
package org.melmevik.mediasession

import org.yaml.snakeyaml.Yaml

/** A line's time tag, [mm:ss], [mm:ss.xx] or [mm:ss.xxx]; metadata tags such as [ar:...] don't match. */
private val LRC_TIME = Regex("""\[(\d+):(\d+(?:\.\d+)?)]""")

/** An enhanced LRC word tag, <mm:ss.xx>, and the text up to the next tag. */
private val LRC_WORD = Regex("""<(\d+):(\d+(?:\.\d+)?)>([^<]*)""")

private fun lrcMs(minutes: String, seconds: String): Long =
    minutes.toLong() * 60_000 + Math.round(seconds.toDouble() * 1000)

/**
 * Parses LRC text. Several time tags before one text repeat it; an enhanced line's words each
 * start at their own tag, and a last tag with no text ends the line. Null when no line is timed.
 */
fun parseLrc(text: String): Lyrics? {
    val timed = ArrayList<Pair<Long, String>>()
    for (raw in text.lines()) {
        var rest = raw.trim()
        val starts = ArrayList<Long>()
        while (true) {
            val tag = LRC_TIME.matchAt(rest, 0) ?: break
            starts += lrcMs(tag.groupValues[1], tag.groupValues[2])
            rest = rest.substring(tag.value.length)
        }
        for (start in starts) timed += start to rest
    }
    if (timed.isEmpty()) return null
    timed.sortBy { it.first }

    val lines = timed.mapIndexed { index, (start, body) ->
        val tags = LRC_WORD.findAll(body).toList()
        // Text before the first word tag, or a line without word tags, starts with the line.
        val marks = ArrayList<Pair<Long, String>>()
        val lead = if (tags.isEmpty()) body else body.substring(0, tags.first().range.first)
        if (lead.isNotEmpty() || tags.isEmpty()) marks += start to lead
        for (tag in tags) marks += lrcMs(tag.groupValues[1], tag.groupValues[2]) to tag.groupValues[3]
        // A trailing tag without text only marks where the last word ends.
        val closing = marks.last().takeIf { marks.size > 1 && it.second.isEmpty() }?.first
        if (closing != null) marks.removeAt(marks.lastIndex)
        val end = closing ?: timed.getOrNull(index + 1)?.first ?: marks.last().first
        LyricLine(start, end, marks.mapIndexed { i, (wordStart, word) ->
            LyricWord(word, wordStart, marks.getOrNull(i + 1)?.first ?: end)
        })
    }
    return Lyrics(lines, timed.any { LRC_WORD.containsMatchIn(it.second) })
}

/**
 * Parses LRCLIB's YAML Lyricsfile: `lines` of `text`, `start_ms`, an optional `end_ms` and
 * optional `words` with the same fields. Null when it holds no lines or is not YAML.
 */
fun parseLyricsfile(text: String): Lyrics? {
    val document = runCatching { Yaml().load<Any?>(text) }.getOrNull() as? Map<*, *> ?: return null
    val raw = (document["lines"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()
    if (raw.isEmpty()) return null
    fun Map<*, *>.ms(name: String): Long? = (get(name) as? Number)?.toLong()

    val lines = raw.mapIndexed { index, line ->
        val start = line.ms("start_ms") ?: 0
        val end = line.ms("end_ms") ?: raw.getOrNull(index + 1)?.ms("start_ms") ?: start
        val words = (line["words"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()
        LyricLine(start, end, if (words.isEmpty()) {
            listOf(LyricWord(line["text"]?.toString().orEmpty(), start, end))
        } else {
            words.mapIndexed { i, word ->
                val wordStart = word.ms("start_ms") ?: start
                LyricWord(word["text"]?.toString().orEmpty(), wordStart,
                    word.ms("end_ms") ?: words.getOrNull(i + 1)?.ms("start_ms") ?: end)
            }
        })
    }
    return Lyrics(lines, raw.any { (it["words"] as? List<*>).orEmpty().isNotEmpty() })
}
