package org.melmevik.mediasession

/** One word of a lyric line with its timing. */
data class LyricWord(
    val text: String,
    val startMs: Long,
    val endMs: Long,
)
