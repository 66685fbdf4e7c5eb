/*
 * Builds a temporary directory with a cover PNG and two sox-generated tagged tones, starts mpv
 * with the mpv-mpris script on both, and acquires MediaService once. The tests are ordered and
 * share that one player, so each one first awaits a current track. For example, test 2 leaves the
 * second track paused for tests 3 and 4. stop() releases the service before it ends mpv and
 * deletes the files.
 */
package org.melmevik.mediasession

import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder

/**
 * The Linux backend through MediaService, against a real mpv with mpv-mpris on the session bus
 * that the test command provides.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class MediaServiceTest {
    companion object {
        private val dir: File = Files.createTempDirectory("mediasession").toFile()
        private val cover = dir.resolve("cover.png")
        private lateinit var mpv: Process

        /**
         * sox writes `seconds` of a 300 Hz sine at 8000 Hz mono, tagged with TITLE and ARTIST
         * comments. The call fails the setup unless sox exits with 0, and it returns the file's
         * path.
         */
        private fun tagged(name: String, title: String, artist: String, seconds: Int) = dir.resolve(name).path.also {
            val sox = ProcessBuilder("sox", "-n", "--comment", "TITLE=$title", "--add-comment", "ARTIST=$artist",
                "-r", "8000", "-c", "1", it, "synth", "$seconds", "sine", "300", "vol", "0.1").inheritIO().start()
            assertEquals(0, sox.waitFor())
        }

        @BeforeAll
        @JvmStatic
        fun start() {
            // The cover is a 4x4 RGB image with one red pixel. Test 1 expects MediaService.art to
            // equal this file byte for byte.
            ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, 0xC82828) }, "png", cover)
            val first = tagged("a.ogg", "Harbour Lights", "Nora Vale", 180)
            val second = tagged("b.ogg", "Paper Kites", "Ilo Park", 150)
            // --no-config and --ao=null keep user settings and audio devices out. The mpris.so
            // script puts mpv on the session bus, playing the two files in order.
            mpv = ProcessBuilder("mpv", "--no-config", "--no-video", "--ao=null", "--really-quiet",
                "--script=/usr/lib/mpv-mpris/mpris.so", first, second).inheritIO().start()
            MediaService.acquire()
        }

        @AfterAll
        @JvmStatic
        fun stop() {
            MediaService.release()
            mpv.destroy()
            dir.deleteRecursively()
        }
    }

    @Test
    @Order(1)
    fun `current shows the playing track, and art holds its cover`() {
        assertTrue(MediaService.isSupported())
        val info = await { MediaService.current }
        assertEquals("Harbour Lights", info.title)
        assertEquals("Nora Vale", info.artist)
        // The 180 seconds given to sox come back as 180_000 ms.
        assertEquals(180_000L, info.lengthMs)
        assertEquals("mpv", info.playerName)
        assertTrue(info.playing && info.canNext && info.canPrevious && info.canToggle)
        assertArrayEquals(cover.readBytes(), await { MediaService.art })
    }

    @Test
    @Order(2)
    fun `send brings the next track and pauses`() {
        await { MediaService.current }
        MediaService.send(MediaCommand.Next)
        // await returns only once the title has switched, and that track's 150 s shows as 150_000.
        assertEquals(150_000L, await { MediaService.current?.takeIf { it.title == "Paper Kites" } }.lengthMs)
        MediaService.send(MediaCommand.Toggle)
        await { MediaService.current?.takeIf { !it.playing } }
    }

    @Test
    @Order(3)
    fun `a source filter that matches no player gives no current`() {
        await { MediaService.current }
        // A filter that matches no player must turn current to null. Resetting it to an empty list
        // must bring current back.
        MediaService.sources = listOf("nosuchplayer")
        try {
            // await needs a non-null value, so a null current is turned into true.
            await { if (MediaService.current == null) true else null }
        } finally {
            MediaService.sources = emptyList()
        }
        await { MediaService.current }
    }

    @Test
    @Order(4)
    fun `release clears current`() {
        await { MediaService.current }
        MediaService.release()
        // The check runs right after release, without waiting for a poll.
        assertNull(MediaService.current)
        // Acquiring again leaves the service as start() set it, so stop() can release it.
        MediaService.acquire()
    }
}
