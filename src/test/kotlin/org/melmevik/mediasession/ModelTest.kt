/*
 * Unit tests of the pure model code: the cover colour helpers, MediaInfo's derived title, position
 * and player name, Lyrics.lineAt and explicit, and cleanTitle with wantsClean. Each case pins an
 * exact value.
 */
package org.melmevik.mediasession

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ModelTest {
    /**
     * Fills count × 4 bytes by repeating the four given RGBA values.
     */
    private fun pixels(count: Int, vararg rgba: Int) = ByteArray(count * 4) { rgba[it % 4].toByte() }

    @Test
    fun `averageColor takes the mean of whole pixels`() {
        // Pixels (255,0,0,255) and (0,0,255,0) average to 7F,00,7F. The result's alpha is FF even
        // though the mean alpha is not, and the alpha-0 pixel still counts.
        assertEquals(0xFF7F007F.toInt(), averageColor(byteArrayOf(-1, 0, 0, -1, 0, 0, -1, 0)))
        // Six bytes hold one whole pixel, so the trailing 99,99 is ignored. Three bytes hold none,
        // which gives null.
        assertEquals(0xFF0A141E.toInt(), averageColor(byteArrayOf(10, 20, 30, 0, 99, 99)))
        assertNull(averageColor(ByteArray(3)))
    }

    @Test
    fun `vividColor favours saturated pixels, falls back to the mean of grey ones and lifts dark results`() {
        // Left half saturated red, right half grey: the grey samples weigh nothing.
        val half = ByteArray(48 * 48 * 4) { i -> (if ((i / 4) % 48 < 24) intArrayOf(255, 0, 0, 255) else intArrayOf(100, 100, 100, 255))[i % 4].toByte() }
        assertEquals(0xFFFF0000.toInt(), vividColor(half, 48, 48))
        // The uniform dark greys 60 and (85,80,85) come back lifted to AA and AA,A0,AA. Pure black
        // stays black.
        assertEquals(0xFFAAAAAA.toInt(), vividColor(pixels(48 * 48, 60, 60, 60, 255), 48, 48))
        assertEquals(0xFFAAA0AA.toInt(), vividColor(pixels(48 * 48, 85, 80, 85, 255), 48, 48))
        assertEquals(0xFF000000.toInt(), vividColor(pixels(48 * 48, 0, 0, 0, 255), 48, 48))
    }

    /**
     * The sample is taken at 1000 ms at position 10_000, and length 0.
     */
    private fun info(player: String = "mpv", title: String = "Hello", artist: String = "Adele", playing: Boolean = true) =
        MediaInfo(player, title, artist, null, playing, 10_000, 0, true, true, true, sampledAtMs = 1_000)

    @Test
    fun `displayTitle drops the artist before any separator and falls back to the player name`() {
        // The artist is matched without regard to case, across an en dash. A non-artist prefix, or
        // nothing after the separator, keeps the title whole. A blank title falls back to the
        // player name.
        assertEquals("Hello", info(title = "adele – Hello").displayTitle)
        assertEquals("Someone - Hello", info(title = "Someone - Hello").displayTitle)
        assertEquals("Adele -", info(title = "Adele -").displayTitle)
        assertEquals("VLC", info(player = "org.mpris.MediaPlayer2.vlc", title = " ").displayTitle)
    }

    @Test
    fun `positionAt advances only while playing and stops at the length`() {
        // Playing at 4000 gives 10_000 + (4000 − 1000) = 13_000, which a 12_000 length caps.
        // Paused, or at a time before the sample, the position stays 10_000.
        assertEquals(13_000, info().positionAt(4_000))
        assertEquals(12_000, info().copy(lengthMs = 12_000).positionAt(4_000))
        assertEquals(10_000, info(playing = false).positionAt(4_000))
        assertEquals(10_000, info().positionAt(0))
    }

    @Test
    fun `playerName reads MPRIS names, dotted ids and paths`() {
        assertEquals("VLC", info(player = "org.mpris.MediaPlayer2.vlc.instance1234").playerName)
        assertEquals("Spotify", info(player = "com.spotify.Client").playerName)
        assertEquals("Some Player", info(player = "C:\\Apps\\some-player.exe").playerName)
        // This bus name yields an empty player name.
        assertEquals("", info(player = "org.chromium.Chromium").playerName)
    }

    private fun line(start: Long, text: String) = LyricLine(start, start + 1000, listOf(LyricWord(text, start, start + 1000)))

    @Test
    fun `lineAt finds the latest started line and explicit spots profanity as whole words`() {
        val lyrics = Lyrics(listOf(line(1000, "Turn it up"), line(3000, "Bullshit, they said")), wordSynced = false)
        assertEquals(-1, lyrics.lineAt(999))
        assertEquals(0, lyrics.lineAt(2999))
        assertEquals(1, lyrics.lineAt(60_000))
        assertTrue(lyrics.explicit)
        // Mishit and Dickens are not whole profane words.
        assertFalse(Lyrics(listOf(line(0, "Mishit the ball, Dickens")), false).explicit)
    }

    @Test
    fun `cleanTitle drops decorations and wantsClean reads a clean mark`() {
        assertEquals("Hello", cleanTitle("Hello (Official Music Video)"))
        assertEquals("Hello", cleanTitle("Hello [Lyrics] (Remastered 2011)"))
        assertEquals("Loud Night", cleanTitle("Loud Night (Clean)"))
        // "(Live)" is kept, the leading space is trimmed, and "(Audio)" is dropped.
        assertEquals("Hello (Live)", cleanTitle(" Hello (Live) (Audio)"))
        assertTrue(wantsClean("Loud Night (Clean)"))
        assertTrue(wantsClean("Loud Night - Radio Edit"))
        // "Clean" without brackets is not a clean mark.
        assertFalse(wantsClean("Squeaky Clean"))
    }
}
