/*
 * Unit tests for parseLrc and parseLyricsfile. Each test feeds a literal text and checks the start
 * and end times, word splits and wordSynced flag that come out, including what is ignored, such as
 * metadata tags and unknown YAML keys.
 */
package org.melmevik.mediasession

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LyricsFormatsTest {
    @Test
    fun `parseLrc orders repeated lines, skips tags and ends each line at the next`() {
        // Neither [ar:...] nor [offset:+500] matches the time tag, and the offset is not applied.
        // 00:05.5 gives 5500 and 01:00.25 gives 60250. Verse ends at 3120, where the empty line
        // tagged 00:03.120 starts. The last Chorus has no next line, so it ends at its own start.
        val lyrics = parseLrc("[ar:Someone]\n[offset:+500]\n[00:05.5][01:00.25]Chorus\n[00:01]Verse\n\n[00:03.120]")!!
        assertFalse(lyrics.wordSynced)
        assertEquals(listOf(1000L, 3120L, 5500L, 60250L), lyrics.lines.map { it.startMs })
        assertEquals(listOf("Verse", "", "Chorus", "Chorus"), lyrics.lines.map { it.text })
        assertEquals(listOf(LyricWord("Verse", 1000, 3120)), lyrics.lines[0].words)
        assertEquals(60250L, lyrics.lines.last().endMs)
        assertNull(parseLrc("[ar:Someone]\nplain words"))
    }

    @Test
    fun `parseLrc gives enhanced words their own start and end`() {
        // In line one the trailing <00:03.00> has no text, so it ends "it up" and the line at 3000
        // instead of at 4000. In line two the untagged "Intro " starts at the line's 4000, and
        // "word" has no later mark, so it runs 4500 to 4500.
        val lyrics = parseLrc("[00:01.00]<00:01.00>Turn <00:01.40>it up<00:03.00>\n[00:04.00]Intro <00:04.50>word")!!
        assertTrue(lyrics.wordSynced)
        assertEquals(listOf(LyricWord("Turn ", 1000, 1400), LyricWord("it up", 1400, 3000)), lyrics.lines[0].words)
        assertEquals(3000L, lyrics.lines[0].endMs)
        assertEquals(listOf(LyricWord("Intro ", 4000, 4500), LyricWord("word", 4500, 4500)), lyrics.lines[1].words)
    }

    @Test
    fun `parseLyricsfile reads lines with and without words`() {
        val text = """
            version: '1.0'
            metadata: {title: Song, artist: Someone, duration_ms: 60000}
            lines:
              - text: Turn it up
                start_ms: 1000
                words:
                  - {text: 'Turn ', start_ms: 1000, end_ms: 1300}
                  - {text: 'it ', start_ms: 1400}
                  - {text: up, start_ms: 1800}
              - {text: Loud night, start_ms: 3000, end_ms: 5000}
            plain: |
              Turn it up
        """.trimIndent()
        val lyrics = parseLyricsfile(text)!!
        assertTrue(lyrics.wordSynced)
        // "Turn " keeps its own end of 1300, which leaves a gap before 1400. "it " ends at the
        // next word's 1800, "up" at the line's end, and the line ends at the next line's start of
        // 3000.
        assertEquals(LyricLine(1000, 3000, listOf(LyricWord("Turn ", 1000, 1300), LyricWord("it ", 1400, 1800), LyricWord("up", 1800, 3000))), lyrics.lines[0])
        assertEquals(LyricLine(3000, 5000, listOf(LyricWord("Loud night", 3000, 5000))), lyrics.lines[1])
        // A line without words becomes one word, so wordSynced is false. A document with no lines
        // gives null.
        assertFalse(parseLyricsfile("lines:\n  - {text: Only, start_ms: 0}")!!.wordSynced)
        assertNull(parseLyricsfile("version: '1.0'\nplain: words"))
    }
}
