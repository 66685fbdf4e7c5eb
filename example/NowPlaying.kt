/*
 * Example program: about once a second it prints the active player, the track, its position, the
 * current lyric line and the cover's colours. A line p, t or n sends Previous, Toggle or Next; q
 * quits.
 */
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import org.melmevik.mediasession.LyricsService
import org.melmevik.mediasession.MediaCommand
import org.melmevik.mediasession.MediaService
import org.melmevik.mediasession.averageColor
import org.melmevik.mediasession.vividColor

fun main() {
    MediaService.acquire()
    thread(isDaemon = true) {
        while (true) {
            MediaService.current?.let { info ->
                val position = info.positionAt(System.currentTimeMillis())
                val line = LyricsService.lyricsFor(info)?.let { lyrics -> lyrics.lines.getOrNull(lyrics.lineAt(position))?.text }
                println("[${info.playerName}] ${info.displayTitle} - ${info.artist}  ${time(position)}/${time(info.lengthMs)}  ${colours(MediaService.art)}")
                println("    ${line ?: ""}")
            }
            Thread.sleep(1000)
        }
    }
    while (true) {
        when (readlnOrNull()?.trim()) {
            "p" -> MediaService.send(MediaCommand.Previous)
            "t" -> MediaService.send(MediaCommand.Toggle)
            "n" -> MediaService.send(MediaCommand.Next)
            "q", null -> break
        }
    }
    MediaService.release()
}

private fun time(ms: Long) = "%d:%02d".format(ms / 60_000, ms / 1000 % 60)

/** The cover's vivid and average colours, from its pixels as RGBA bytes. */
private fun colours(art: ByteArray?): String {
    val image = art?.let { ImageIO.read(ByteArrayInputStream(it)) } ?: return "no cover"
    val rgba = ByteArray(image.width * image.height * 4)
    for (y in 0 until image.height) for (x in 0 until image.width) {
        val argb = image.getRGB(x, y)
        val i = (y * image.width + x) * 4
        rgba[i] = (argb shr 16).toByte(); rgba[i + 1] = (argb shr 8).toByte(); rgba[i + 2] = argb.toByte(); rgba[i + 3] = (argb ushr 24).toByte()
    }
    return "vivid #%06X average #%06X".format(vividColor(rgba, image.width, image.height) and 0xFFFFFF, averageColor(rgba)!! and 0xFFFFFF)
}
