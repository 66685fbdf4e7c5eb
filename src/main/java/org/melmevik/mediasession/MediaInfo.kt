/*
 * Holds one immutable snapshot of a media player's state and derives display values from it.
 * displayTitle and playerName are each computed lazily once per snapshot. positionAt extrapolates
 * the playhead from the sample time, so callers need not poll again. equals and hashCode are
 * written by hand so that the cover bytes compare by content.
 */
package org.melmevik.mediasession

/**
 * One snapshot of the now-playing media player:
 *  - player:       raw player identifier; [playerName] is the pretty form.
 *  - positionMs:   the playhead as sampled at [sampledAtMs]; derive the live
 *                  value with [positionAt] instead of re-polling.
 *  - lengthMs:     track length, not positive when unknown.
 *  - canPrevious/canNext/canToggle: which media controls the player exposes.
 *  - artBytes:     cover image bytes, if the snapshot carried any.
 */
data class MediaInfo(
    val player: String,
    val title: String,
    val artist: String,
    val artUrl: String?,
    val playing: Boolean,
    val positionMs: Long,
    val lengthMs: Long,
    val canPrevious: Boolean,
    val canNext: Boolean,
    val canToggle: Boolean,
    val artBytes: ByteArray? = null,
    val sampledAtMs: Long = System.currentTimeMillis(),
) {
    /** Display name of [player]. */
    val playerName: String by lazy(LazyThreadSafetyMode.PUBLICATION) { prettyPlayer(player) }

    /**
     * The title to show: when [title] starts with the artist followed by one of
     * the title separators, the part after it; otherwise [title], or
     * [playerName] when the title is blank.
     */
    val displayTitle: String by lazy(LazyThreadSafetyMode.PUBLICATION) {
        // With a separator S, the artist "Adele" and the title "adele" + S + "Hello" give "Hello",
        // because the prefix match ignores case; an empty remainder moves on to the next
        // separator.
        val name = artist.trim()
        if (name.isNotEmpty()) {
            for (separator in TITLE_SEPARATORS) {
                val prefix = name + separator
                if (title.startsWith(prefix, ignoreCase = true)) {
                    title.substring(prefix.length).trim()
                        .takeIf { it.isNotEmpty() }?.let { return@lazy it }
                }
            }
        }
        title.ifBlank { playerName }
    }

    /** Extrapolated playhead, clamped to [lengthMs] when a length is known. */
    fun positionAt(nowMs: Long): Long {
        // A paused snapshot does not advance, and a time before the sample adds nothing. For
        // example, positionMs 10_000 sampled at 1_000 and read at 4_000 while playing gives
        // 13_000, or 12_000 if lengthMs is 12_000.
        val elapsed = if (playing) (nowMs - sampledAtMs).coerceAtLeast(0) else 0
        val position = positionMs + elapsed
        return if (lengthMs > 0) position.coerceAtMost(lengthMs) else position
    }

    /**
     * A generated data-class equals compares arrays by reference, so artBytes is compared by
     * content here; sampledAtMs is included, so two polls taken at different times are never
     * equal.
     */
    override fun equals(other: Any?): Boolean =
        this === other || other is MediaInfo && player == other.player && title == other.title &&
            artist == other.artist && artUrl == other.artUrl && playing == other.playing &&
            positionMs == other.positionMs && lengthMs == other.lengthMs &&
            canPrevious == other.canPrevious && canNext == other.canNext && canToggle == other.canToggle &&
            artBytes.contentEquals(other.artBytes) && sampledAtMs == other.sampledAtMs

    /**
     * Uses the same fields as equals, with content hashing for artBytes, so equal snapshots always
     * hash alike.
     */
    override fun hashCode(): Int =
        listOf(player, title, artist, artUrl, playing, positionMs, lengthMs, canPrevious, canNext, canToggle, sampledAtMs)
            .hashCode() * 31 + artBytes.contentHashCode()
}
