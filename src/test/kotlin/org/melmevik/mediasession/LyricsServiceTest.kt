/*
 * Starts a local Python server from stubs/ and points all three provider URL properties at it. It
 * then checks that LyricsService picks the expected provider, that explicit and clean versions are
 * told apart, that an unreachable provider is passed over, and that a miss is not fetched again.
 * Each test resets LyricsService.providers and polls lyricsFor through await, because the lyrics
 * arrive some time after the first call.
 */
package org.melmevik.mediasession

import java.util.Collections
import kotlin.concurrent.thread
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** Lyrics through LyricsService, with every provider pointed at the stand-in in stubs/. */
class LyricsServiceTest {
    /**
     * One server serves every test in the class. It starts once before them and is destroyed once
     * after them.
     */
    companion object {
        private lateinit var server: Process
        /** The requests the stand-in has answered, one line each. */
        private val requests: MutableList<String> = Collections.synchronizedList(ArrayList())
        private val urls = listOf("mediasession.lrclib.url", "mediasession.lrcred.url", "mediasession.kugou.url")

        @BeforeAll
        @JvmStatic
        fun start() {
            // Port 0 is passed on the command line. The server's first output line must carry
            // "listening on ", because substringAfter returns the whole line when that text is
            // missing.
            server = ProcessBuilder("python3", "stubs/lyrics_server.py", "0").redirectErrorStream(true).start()
            val output = server.inputStream.bufferedReader()
            val address = output.readLine().substringAfter("listening on ")
            urls.forEach { System.setProperty(it, address) }
            // Every later output line counts as one answered request. The list is synchronized
            // because this daemon thread appends to it while the test thread reads its size.
            thread(isDaemon = true) { output.forEachLine { requests += it } }
        }

        @AfterAll
        @JvmStatic
        fun stop() {
            server.destroy()
            // Clearing the properties keeps the address from reaching any later test class in the
            // same JVM.
            urls.forEach(System::clearProperty)
        }
    }

    /**
     * Positional arguments: player "test", artUrl null, playing, position 0, then the length and
     * all three can-flags true.
     */
    private fun track(title: String, artist: String, lengthMs: Long) =
        MediaInfo("test", title, artist, null, true, 0, lengthMs, true, true, true)

    private val harbour = track("Harbour Lights", "Nora Vale", 180_000)

    /** Asks for [info] with [providers] afresh and waits until the lyrics are in. */
    private fun lyrics(info: MediaInfo, vararg providers: String): Lyrics {
        LyricsService.providers = emptyList()
        LyricsService.providers = providers.toList()
        return await { LyricsService.lyricsFor(info) }
    }

    @Test
    fun `each provider alone brings the track's timed words`() {
        // Each entry of PROVIDERS must equal the source that its lyrics report.
        for (provider in PROVIDERS) {
            val lyrics = lyrics(harbour, provider)
            assertEquals(provider, lyrics.source)
            assertTrue(lyrics.wordSynced)
            assertEquals(listOf("Lamps along the water", "Keep the boats in line", "Harbour lights, bring me home"), lyrics.lines.map { it.text })
            assertEquals(LyricWord("along ", 1600, 2200), lyrics.lines[0].words[1])
            assertEquals(LyricWord("home", 10_400, 11_000), lyrics.lines[2].words.last())
            assertEquals(4000L, lyrics.lines[0].endMs)
        }
    }

    @Test
    fun `providers are asked in order until the best rank, and a clean title gets the clean version`() {
        // With every provider asked, this track comes from KuGou. With the artist "Ilo Park -
        // Topic", Paper Kites comes from lrclib.net.
        assertEquals("KuGou", lyrics(harbour, *PROVIDERS.toTypedArray()).source)
        assertEquals("lrclib.net", lyrics(track("Paper Kites", "Ilo Park - Topic", 150_000), *PROVIDERS.toTypedArray()).source)
        val explicit = lyrics(track("Loud Night", "Nora Vale", 120_000), *PROVIDERS.toTypedArray())
        assertEquals("KuGou", explicit.source)
        assertTrue(explicit.explicit)
        // A "(Clean)" title gets lrc.red's non-explicit text, but when lrc.red is not in the list
        // it falls to lrclib.net.
        val clean = lyrics(track("Loud Night (Clean)", "Nora Vale", 120_000), *PROVIDERS.toTypedArray())
        assertEquals("lrc.red", clean.source)
        assertFalse(clean.explicit)
        assertEquals("Turn the sound up", clean.lines[0].text)
        assertEquals("lrclib.net", lyrics(track("Loud Night (Clean)", "Nora Vale", 120_000), "lrclib.net", "KuGou").source)
    }

    @Test
    fun `a provider that can't be reached counts as nothing found there`() {
        // KuGou is pointed at an address the test expects to get no answer from. The finally block
        // gives it the shared server's address again.
        System.setProperty("mediasession.kugou.url", "http://127.0.0.1:9")
        try {
            assertEquals("lrc.red", lyrics(harbour, *PROVIDERS.toTypedArray()).source)
        } finally {
            System.setProperty("mediasession.kugou.url", System.getProperty("mediasession.lrclib.url"))
        }
    }

    @Test
    fun `a track nobody holds gives null and is not fetched again`() {
        val nobody = track("Nobody Sings This", "No One", 100_000)
        LyricsService.providers = emptyList()
        LyricsService.providers = PROVIDERS
        // The request count is taken before the first lookup, so that only this track's search is
        // counted.
        val before = requests.size
        assertNull(LyricsService.lyricsFor(nobody))
        // Waits until the stand-in has been asked and the search has gone quiet.
        val asked = await { requests.size.takeIf { it > before }?.also { Thread.sleep(1000) }?.takeIf { it == requests.size } }
        // Three more calls over roughly 300 ms must add no request and must still give null.
        repeat(3) { assertNull(LyricsService.lyricsFor(nobody)); Thread.sleep(100) }
        assertEquals(asked, requests.size)
        assertNull(LyricsService.current)
    }
}
