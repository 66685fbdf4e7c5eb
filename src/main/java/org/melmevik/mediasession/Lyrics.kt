package org.melmevik.mediasession

/**
 * Ordered, time-synced lyric model.
 *
 * [wordSynced] tells whether the lines carry per-word timing. [source] names where the lyrics came from.
 */
class Lyrics(
    val lines: List<LyricLine>,
    val wordSynced: Boolean,
    val source: String = "",
) {
    /** True if any line carries profanity. Computed lazily. */
    val explicit: Boolean by lazy { lines.any { PROFANITY.containsMatchIn(it.text) } }

    /** Same parsed lines re-tagged with [source]. */
    fun from(source: String): Lyrics = Lyrics(lines, wordSynced, source)

    /**
     * Index of the latest line whose start is at or before [positionMs], or -1 when none has started.
     */
    fun lineAt(positionMs: Long): Int = lines.indexOfLast { it.startMs <= positionMs }
}

/** Common English profanities as whole words, ignoring case; a line matching it makes lyrics [Lyrics.explicit]. */
val PROFANITY = Regex(
    """(?i)\b(?:(?:mother)?fuck\w*|shit\w*|bullshit|bitch(?:es)?|asshole|cunts?|dicks?|pussy|whores?)\b""",
)
