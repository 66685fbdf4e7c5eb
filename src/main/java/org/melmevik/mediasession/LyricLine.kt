/*
 * Groups a line's timed words; text concatenates their texts without added separators.
 */
package org.melmevik.mediasession

/** One synced lyric line made of timed words. */
data class LyricLine(
    val startMs: Long,
    val endMs: Long,
    val words: List<LyricWord>,
) {
    val text: String = words.joinToString("") { it.text }
}
